package app.ui;

/**
 * One row of "projeler". Width and height are the column and row counts; the cursor is the cell
 * that the next reading is written to, saved as Aktif_Adim and Aktif_Sira.
 */
public class ProjectRecord {
    public String id;
    public String name;
    public int columns;
    public int rows;
    public int cursorX;
    public int cursorY;

    /**
     * The fields are public and not final, so a record can be changed in place. Nothing here
     * checks the cursor against the counts.
     */
    public ProjectRecord(String id, String name, int columns, int rows, int cursorX, int cursorY) {
        this.id = id;
        this.name = name;
        this.columns = columns;
        this.rows = rows;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
    }
}
