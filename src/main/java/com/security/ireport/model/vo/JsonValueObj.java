/*
 * Gson fills both fields reflectively; transformKeyValueObjMap rejects a condition whose id or
 * valueList is null, and createParaMap builds one per request parameter.
 */
package com.security.ireport.model.vo;

import java.util.List;

/**
 * A report condition: its id and values, as in
 * {"id":"dateRange","valueList":[{"value":"1765000000"},{"value":"1765090000"}]}.
 */
public class JsonValueObj {
    
    private String id;
    
    private List<JsonValueItem> valueList;
    
    public JsonValueObj(String id, List<JsonValueItem> valueList) {
        this.id = id;
        this.valueList = valueList;
    }
    
    public String getId() {
        return id;
    }
    
    public List<JsonValueItem> getValueList() {
        return valueList;
    }
}
