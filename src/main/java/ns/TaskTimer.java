package ns;

/**
 * Times a task from its construction.
 */
public class TaskTimer {
    private long start = System.currentTimeMillis();

    public String stopString() {
        return (System.currentTimeMillis() - start) + " ms";
    }
}
