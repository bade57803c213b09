package com.zalvador;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Extracts entries from a zip4j archive with path-traversal protection.
 */
public final class ZipExtractor {

    private ZipExtractor() {}

    /**
     * Extracts all entries. Directory entries are materialized as directories
     * (including empty ones) inside {@code destinationPath}.
     */
    public static void extractAll(ZipFile zipFile, String destinationPath) throws Exception {
        File destRoot = new File(destinationPath);
        if (!destRoot.exists()) {
            destRoot.mkdirs();
        }

        // Entries go in archive order; an exception stops the loop and leaves earlier entries on
        // disk.
        for (FileHeader header : zipFile.getFileHeaders()) {
            extractEntry(zipFile, destinationPath, header);
        }
    }

    /**
     * Extracts a single entry to {@code destinationPath}.
     */
    public static void extractEntry(ZipFile zipFile, String destinationPath, FileHeader header)
            throws Exception {
        String fileName = header.getFileName();
        // Validation runs before anything is written for this entry.
        ZipSecurity.validateExtractPath(destinationPath, fileName);

        File output = new File(destinationPath, fileName);
        // Canonical paths are compared so that an entry resolving to the destination itself, such
        // as "./", is neither extracted nor created.
        String outputCanon = output.getCanonicalPath();
        String destCanon = new File(destinationPath).getCanonicalPath();

        if (!header.isDirectory() && !outputCanon.equals(destCanon)) {
            zipFile.extractFile(header, destinationPath, ZipSecurity.createExtractParameters());
        } else {
            // Directory entries are created here, so empty directories survive; a failed mkdirs is
            // not reported.
            if (!outputCanon.equals(destCanon)) {
                //noinspection ResultOfMethodCallIgnored
                output.mkdirs();
            }
        }
    }
}
