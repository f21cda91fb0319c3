/*
 * Stand-in for the platform's string helper.
 */
package com.hs.atic.util;

/**
 * String checks.
 */
public final class AticUtil {
    
    private AticUtil() {
    }
    
    /**
     * @return true for null or blank text
     */
    public static boolean isNull(String str) {
        return str == null || str.trim().isEmpty();
    }
}
