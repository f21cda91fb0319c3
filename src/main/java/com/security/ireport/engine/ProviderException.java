package com.security.ireport.engine;

/**
 * A report element that could not be provided, such as a chart that failed to render.
 */
public class ProviderException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public ProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
