package com.security.ireport.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File name and zip helpers of the report exports.
 */
public final class IReportMgrUtil {
    
    private IReportMgrUtil() {
    }
    
    /**
     * @return the text without any white space
     */
    public static String replaceAllBlank(String str) {
        return str.replaceAll("\\s", "");
    }
    
    /**
     * Zips dir/name, a folder or a file, into dir/name.zip; entries keep their paths below dir.
     * 
     * @param comment the zip's comment, may be null
     */
    public static void exportToZipFile(String dir, String name, String comment)
        throws IOException {
        Path base = new File(dir).toPath();
        final List<Path> files = new ArrayList<Path>();
        Files.walkFileTree(base.resolve(name), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (Files.isRegularFile(file)) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        Collections.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".zip")))) {
            zip.setComment(comment);
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
