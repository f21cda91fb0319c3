/*
 * Stand-in for the platform's log factory: one java.util.logging logger per module.
 */
package com.hs.lego.core.sdk.log;

import com.hs.lego.core.base.constant.Module;

/**
 * Gives the log of a module.
 */
public final class LogFactory {
    
    private LogFactory() {
    }
    
    /**
     * @param module the module
     * @return its log
     */
    public static Log getInstance(Module module) {
        return new Log(module.name());
    }
}
