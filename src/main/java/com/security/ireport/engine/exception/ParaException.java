package com.security.ireport.engine.exception;

/**
 * Report conditions that cannot be read.
 */
public class ParaException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public ParaException(String message, Throwable cause) {
        super(message, cause);
    }
}
