/*
 * Stand-in for the platform's anonymizer: masks the local part of a mail address.
 */
package com.hs.atic.util;

/**
 * Masks personal data before it is logged.
 */
public final class AnonymousContentUtil {
    
    private AnonymousContentUtil() {
    }
    
    /**
     * "alice@example.org" gives "a***@example.org"; text without '@' is masked whole.
     */
    public static String getAnonymousMailContent(String address) {
        int at = address.indexOf('@');
        if (at <= 0) {
            return "***";
        }
        return address.charAt(0) + "***" + address.substring(at);
    }
}
