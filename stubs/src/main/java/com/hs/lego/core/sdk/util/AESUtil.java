/*
 * Stand-in for the platform's crypto helper: only the hex conversion.
 */
package com.hs.lego.core.sdk.util;

/**
 * Byte helpers.
 */
public final class AESUtil {
    
    private AESUtil() {
    }
    
    /**
     * @param buf bytes
     * @return two upper-case hex digits per byte
     */
    public static String parseByte2HexStr(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
