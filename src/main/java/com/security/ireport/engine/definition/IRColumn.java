package com.security.ireport.engine.definition;

/**
 * A table column: the query's field, its title and, optionally, the report that a click on its
 * value drills into.
 */
public class IRColumn {
    
    private String field;
    
    private String title;
    
    private String drill;
    
    public IRColumn(String field, String title, String drill) {
        this.field = field;
        this.title = title;
        this.drill = drill;
    }
    
    public String getField() {
        return field;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getDrill() {
        return drill;
    }
}
