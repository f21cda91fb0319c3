package com.security.ireport.engine.definition;

/**
 * A cell of the report grid: its row, column and how many columns it spans. A plain instance is an
 * empty cell.
 */
public class ComponentElement {
    
    private int row;
    
    private int column;
    
    private int colspan = 1;
    
    public int getRow() {
        return row;
    }
    
    public void setRow(int row) {
        this.row = row;
    }
    
    public int getColumn() {
        return column;
    }
    
    public void setColumn(int column) {
        this.column = column;
    }
    
    public int getColspan() {
        return colspan;
    }
    
    public void setColspan(int colspan) {
        this.colspan = colspan;
    }
}
