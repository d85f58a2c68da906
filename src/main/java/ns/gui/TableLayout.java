package ns.gui;

/**
 * TableLayout that also builds its own constraint strings.
 */
public class TableLayout extends info.clearthought.layout.TableLayout {

    public TableLayout(double[][] size) {
        super(size);
    }

    /**
     * Gives the constraint "col,row" of the cell in row and col.
     */
    public String getConstraintText(int row, int col) {
        return col + "," + row;
    }
}
