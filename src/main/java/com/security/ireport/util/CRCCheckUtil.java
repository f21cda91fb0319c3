package com.security.ireport.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The check code that guards report conditions.
 */
public final class CRCCheckUtil {
    
    private CRCCheckUtil() {
    }
    
    /**
     * @return the CRC32 of the text's UTF-8 bytes
     */
    public static long getCrc32Code(String str) {
        CRC32 crc = new CRC32();
        crc.update(str.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}
