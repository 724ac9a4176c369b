package com.ralvabex.murat;

/**
 * One row of "datalar": the value of a project's cell. Adim is the column and Sira the row.
 */
public class CellValue {
    public final int dataId;
    public final String projectId;
    public final int column;
    public final int row;
    public final int value;

    public CellValue(int dataId, String projectId, int column, int row, int value) {
        this.dataId = dataId;
        this.projectId = projectId;
        this.column = column;
        this.row = row;
        this.value = value;
    }
}
