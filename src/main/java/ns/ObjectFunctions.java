/*
 * Equality and ordering of two objects where either may be null; two nulls count as equal.
 */
package ns;

/**
 * Null-safe comparisons.
 */
public class ObjectFunctions {

    public static boolean equalsWithNull(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * null sorts before any value.
     */
    public static int compareTo(Object o1, Object o2) {
        if (o1 == null) return o2 == null ? 0 : -1;
        if (o2 == null) return 1;
        // Both are non-null here: o1 must be Comparable, or the cast throws ClassCastException.
        return ((Comparable) o1).compareTo(o2);
    }
}
