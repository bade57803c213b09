package com.zalvador;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.model.UnzipParameters;

/**
 * Checks for extracting untrusted archives.
 */
public final class ZipSecurity {

    private ZipSecurity() {}

    /**
     * Throws when {@code fileName}, resolved against {@code destinationPath}, lies outside it, as
     * with ".." segments or an absolute path. Canonical paths are compared.
     */
    public static void validateExtractPath(String destinationPath, String fileName) throws IOException {
        String destCanon = new File(destinationPath).getCanonicalPath();
        File entry = new File(fileName);
        String outputCanon = (entry.isAbsolute() ? entry : new File(destinationPath, fileName)).getCanonicalPath();
        if (!outputCanon.equals(destCanon) && !outputCanon.startsWith(destCanon + File.separator)) {
            throw new IOException("Zip entry is outside the destination: " + fileName);
        }
    }

    /**
     * Parameters for untrusted archives: symbolic links are not restored.
     */
    public static UnzipParameters createExtractParameters() {
        UnzipParameters parameters = new UnzipParameters();
        parameters.setExtractSymbolicLinks(false);
        return parameters;
    }
}
