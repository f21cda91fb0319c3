/*
 * Carries one row of report_back_task between ProductFaceUtil and its callers: addBackTask stores
 * its report fields, and setBaskTaskIsPrepare later sets state 1 and the end date in the database.
 */
package com.security.ireport.model.vo;

/**
 * A report kept as a back task: state 0 while its data is prepared, 1 when ready; dates in epoch
 * milliseconds.
 */
public class BackTask {
    
    /**
     * Not read by addBackTask, which takes the session id as its own argument instead.
     */
    private Long sessionId;
    
    private String reportId;
    
    private String reportName;
    
    private String reportCondition;
    
    private int state;
    
    private long createDate;
    
    /**
     * Null until set, so addBackTask stores SQL NULL for a task whose data is still being
     * prepared.
     */
    private Long endDate;
    
    public Long getSessionId() {
        return sessionId;
    }
    
    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }
    
    public String getReportId() {
        return reportId;
    }
    
    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
    
    public String getReportName() {
        return reportName;
    }
    
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }
    
    public String getReportCondition() {
        return reportCondition;
    }
    
    public void setReportCondition(String reportCondition) {
        this.reportCondition = reportCondition;
    }
    
    public int getState() {
        return state;
    }
    
    public void setState(int state) {
        this.state = state;
    }
    
    public long getCreateDate() {
        return createDate;
    }
    
    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
    
    public Long getEndDate() {
        return endDate;
    }
    
    /**
     * Takes a primitive, so once a date is set this setter cannot clear it back to null.
     */
    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }
}
