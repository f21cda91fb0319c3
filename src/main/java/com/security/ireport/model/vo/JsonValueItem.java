/*
 * Holds one condition value as text; Gson fills it from each {"value":...} entry, and
 * createParaMap wraps each request parameter value in one.
 */
package com.security.ireport.model.vo;

/**
 * One value of a report condition.
 */
public class JsonValueItem {
    
    private String value;
    
    public JsonValueItem(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
}
