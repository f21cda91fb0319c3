/*
 * Stand-in for the platform's security exception: an error code and an optional detail, unchecked.
 */
package com.hs.lego.ui.plat.common.exception;

/**
 * A request refused as an attack.
 */
public class LegoSecurityException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    public LegoSecurityException(long errorCode) {
        super(String.valueOf(errorCode));
    }
    
    public LegoSecurityException(long errorCode, String detail) {
        super(errorCode + ": " + detail);
    }
}
