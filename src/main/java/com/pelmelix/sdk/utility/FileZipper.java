package com.pelmelix.sdk.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes every path in filePaths into one zip archive at outputPath, one entry per file, named by
 * the part of the path after the last "/".
 */
public class FileZipper {
    private String[] filePaths;
    private String outputPath;

    public FileZipper(String[] filePaths, String outputPath) {
        this.filePaths = filePaths;
        this.outputPath = outputPath;
    }

    /**
     * Failures are printed and reported, not thrown, so the caller gets no signal that the archive
     * is incomplete.
     */
    public void zipFiles() {
        try {
            int BUFFER = 2048;

            FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            byte data[] = new byte[BUFFER];

            for (String filePath : filePaths) {
                FileInputStream fileInputStream = new FileInputStream(filePath);
                BufferedInputStream origin = new BufferedInputStream(fileInputStream, BUFFER);

                // Only the file name is kept. A second input with the same name makes putNextEntry
                // throw, which ends the run in the catch below.
                ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
                zipOutputStream.putNextEntry(entry);

                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }

                origin.close();
            }

            // Closing the zip stream finishes the archive and closes the buffered and file streams
            // under it.
            zipOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }
}
