/*
 * Builds a report operation log record that IReportLogManager.printSysLog turns into a platform
 * record. The shorter constructors chain to the full one, filling in result 0, a null operator and
 * the platform's normal level. Module, operation, operator and level are fixed at construction,
 * while target, result, detail and detailPara may still be changed before printing.
 */
package com.security.ireport.model.vo;

import com.hs.lego.core.system.syslog.sdk.service.SysoplogLevel;

/**
 * The report module's operation log record; result 0 is success, 1 failure.
 */
public class SysOptLog {
    
    private final String module;
    
    private final String operation;
    
    private String target;
    
    private int result;
    
    private String detail;
    
    /**
     * Optional; when set, printSysLog appends the entries to the detail after a space, joined with
     * ';'.
     */
    private String[] detailPara;
    
    /**
     * When null, printSysLog substitutes the current user's name.
     */
    private final String operator;
    
    private final int level;
    
    /**
     * A success.
     */
    public SysOptLog(String module, String operation, String target, String detail) {
        this(module, operation, target, 0, detail);
    }
    
    /**
     * Leaves the operator null and the level normal, so the record is attributed to whoever is
     * logged in when it is printed.
     */
    public SysOptLog(String module, String operation, String target, int result, String detail) {
        this(module, operation, target, result, detail, null, SysoplogLevel.normal.getValue());
    }
    
    /**
     * @param operator the user, null for the current one
     */
    public SysOptLog(String module, String operation, String target, int result, String detail, String operator,
        int level) {
        this.module = module;
        this.operation = operation;
        this.target = target;
        this.result = result;
        this.detail = detail;
        this.operator = operator;
        this.level = level;
    }
    
    public String getModule() {
        return module;
    }
    
    public String getOperation() {
        return operation;
    }
    
    public String getTarget() {
        return target;
    }
    
    public void setTarget(String target) {
        this.target = target;
    }
    
    public int getResult() {
        return result;
    }
    
    public void setResult(int result) {
        this.result = result;
    }
    
    public String getDetail() {
        return detail;
    }
    
    public void setDetail(String detail) {
        this.detail = detail;
    }
    
    public String[] getDetailPara() {
        return detailPara;
    }
    
    public void setDetailPara(String[] detailPara) {
        this.detailPara = detailPara;
    }
    
    public String getOperator() {
        return operator;
    }
    
    public int getLevel() {
        return level;
    }
}
