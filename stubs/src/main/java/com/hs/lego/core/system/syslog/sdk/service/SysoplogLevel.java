/*
 * Stand-in for the platform's operation log levels.
 */
package com.hs.lego.core.system.syslog.sdk.service;

/**
 * Level of an operation log record.
 */
public enum SysoplogLevel {
    info(0), normal(1), warning(2);
    
    private final int value;
    
    SysoplogLevel(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
}
