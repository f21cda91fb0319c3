/*
 * Stand-in for the platform's log: hands every line on to java.util.logging.
 */
package com.hs.lego.core.sdk.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A module's log.
 */
public class Log {
    
    private final Logger logger;
    
    Log(String name) {
        this.logger = Logger.getLogger(name);
    }
    
    /**
     * Logs at INFO.
     */
    public void info(String message) {
        logger.info(message);
    }
    
    /**
     * Logs at SEVERE.
     */
    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }
}
