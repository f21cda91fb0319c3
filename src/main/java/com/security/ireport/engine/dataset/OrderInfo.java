package com.security.ireport.engine.dataset;

/**
 * Sort order of a table: a field of that table and "asc" or "desc".
 */
public class OrderInfo {
    
    private String orderField;
    
    private String orderType;
    
    public String getOrderField() {
        return orderField;
    }
    
    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }
    
    public String getOrderType() {
        return orderType;
    }
    
    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }
}
