/*
 * Streams each archive entry into a path under the destination folder in 8 KB chunks and deletes
 * the archive only after every entry is written. Any IOException stops the work and returns false;
 * the archive is kept, and files already written stay in place.
 */
package com.dravenex.dubstepdrumpadsguru.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded preset archive into a folder, then deletes the archive.
 */
public class UnzipTask {
    private final String zipPath;
    private final String destination;

    public UnzipTask(String zipPath, String destination) {
        this.zipPath = zipPath;
        this.destination = destination;
    }

    public boolean unzip() {
        File root = new File(destination);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entry names resolve relative to the destination, so nested paths in the archive
                // keep their folder layout.
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are made for every file because an archive can list a file before its
                // directory entry, or without one.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    for (int read; (read = zip.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The result of delete is ignored, so true is returned even when the archive stays on
        // disk.
        new File(zipPath).delete();
        return true;
    }
}
