/*
 * Stand-in for the platform's operation log record: the fields that the report module sets.
 */
package com.hs.lego.core.system.syslog.sdk.model;

import java.util.Date;

/**
 * One operation log record; result 1 is success.
 */
public class SysOptLog {
    
    private Date date = new Date();
    
    private String operation;
    
    private String module;
    
    private int level;
    
    private String operator;
    
    private boolean targetLocal;
    
    private String target;
    
    private String terminalIp;
    
    private int result;
    
    private String detail;
    
    public void setDate(Date date) {
        this.date = date;
    }
    
    public void setOperation(String operation) {
        this.operation = operation;
    }
    
    public void setModule(String module) {
        this.module = module;
    }
    
    public void setLevel(int level) {
        this.level = level;
    }
    
    public void setOperator(String operator) {
        this.operator = operator;
    }
    
    public void setTargetLocal(boolean targetLocal) {
        this.targetLocal = targetLocal;
    }
    
    public void setTarget(String target) {
        this.target = target;
    }
    
    public void setTerminalIp(String terminalIp) {
        this.terminalIp = terminalIp;
    }
    
    public void setResult(int result) {
        this.result = result;
    }
    
    public void setDetail(String detail) {
        this.detail = detail;
    }
    
    /**
     * @return the record as one line of name=value pairs
     */
    @Override
    public String toString() {
        return "date=" + date + " level=" + level + " module=" + module + " operation=" + operation + " operator="
            + operator + " terminalIp=" + terminalIp + " target=" + target + " targetLocal=" + targetLocal
            + " result=" + result + " detail=" + detail;
    }
}
