/*
 * Stand-in for the platform's operation log service: one line per record to java.util.logging.
 */
package com.hs.lego.core.system.syslog.service;

import com.hs.lego.core.system.syslog.sdk.model.SysOptLog;
import com.hs.lego.core.system.syslog.sdk.service.ISysOptLog;

import java.util.logging.Logger;

/**
 * Writes each record as one line of the "sysOptLog" logger.
 */
public class SysOptLogImpl implements ISysOptLog {
    
    private static final Logger LOGGER = Logger.getLogger("sysOptLog");
    
    @Override
    public void writeOptLog(SysOptLog log) {
        LOGGER.info(log.toString());
    }
}
