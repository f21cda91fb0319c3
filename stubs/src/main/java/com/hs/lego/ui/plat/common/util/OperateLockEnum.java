/*
 * Stand-in for the platform's kinds of locked operation, each with how many may run at once.
 */
package com.hs.lego.ui.plat.common.util;

/**
 * Operations whose concurrent runs are counted.
 */
public enum OperateLockEnum {
    EXPORT_REPORT(5), exportAndSendEmail(3);
    
    private final int maximum;
    
    OperateLockEnum(int maximum) {
        this.maximum = maximum;
    }
    
    public int getMaximum() {
        return maximum;
    }
}
