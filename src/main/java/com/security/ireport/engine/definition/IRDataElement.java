package com.security.ireport.engine.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid element filled by a query: its id, title, SQL and the conditions bound to the SQL's '?'
 * in order, each named as condition id and value index ("dateRange.0").
 */
public abstract class IRDataElement extends ComponentElement {
    
    private String id;
    
    private String title;
    
    private String sql;
    
    private List<String> params = new ArrayList<String>();
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getSql() {
        return sql;
    }
    
    public void setSql(String sql) {
        this.sql = sql;
    }
    
    public List<String> getParams() {
        return params;
    }
}
