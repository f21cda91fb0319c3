/*
 * Stand-in for the platform's file helper.
 */
package com.hs.atic.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * File helpers.
 */
public final class FileUtils {
    
    private FileUtils() {
    }
    
    /**
     * Reads a file whole, then deletes it.
     * 
     * @throws FileNotFoundException when it does not exist
     */
    public static byte[] copyFileDeleteSrc(String path)
        throws IOException {
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file)) {
            throw new FileNotFoundException(path);
        }
        byte[] bytes = Files.readAllBytes(file);
        Files.delete(file);
        return bytes;
    }
}
