/*
 * Stand-in for the platform's business exception: an error code, unchecked.
 */
package com.hs.lego.core.sdk.exception;

/**
 * A business failure, known by its error code (text in lego.err.&lt;code&gt;).
 */
public class LegoCheckedException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    private final long errorCode;
    
    public LegoCheckedException(long errorCode) {
        super("lego.err." + errorCode);
        this.errorCode = errorCode;
    }
    
    public long getErrorCode() {
        return errorCode;
    }
}
