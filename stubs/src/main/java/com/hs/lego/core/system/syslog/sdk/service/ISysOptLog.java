/*
 * Stand-in for the platform's operation log service.
 */
package com.hs.lego.core.system.syslog.sdk.service;

import com.hs.lego.core.system.syslog.sdk.model.SysOptLog;

/**
 * Writes operation log records.
 */
public interface ISysOptLog {
    
    /**
     * @param log the record
     */
    void writeOptLog(SysOptLog log);
}
