package com.security.ireport.util;

/**
 * Checks of configuration and request text.
 */
public final class IReportConfCheckUtil {
    
    private IReportConfCheckUtil() {
    }
    
    /**
     * @return true for null, empty or blank text
     */
    public static boolean isStringEmpty(String str) {
        return null == str || str.trim().isEmpty();
    }
}
