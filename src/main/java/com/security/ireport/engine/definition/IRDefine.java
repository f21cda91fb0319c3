package com.security.ireport.engine.definition;

/**
 * A report's layout: its title key and how many columns its grid has.
 */
public class IRDefine {
    
    private String title;
    
    private int columnNumber = 1;
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public int getColumnNumber() {
        return columnNumber;
    }
    
    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }
}
