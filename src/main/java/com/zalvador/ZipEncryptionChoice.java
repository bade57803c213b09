/*
 * Turns an encryption method name into one of three kinds, with STANDARD as the fallback for null,
 * empty or unrecognized names.
 */
package com.zalvador;

/**
 * Maps an encryption method name to an encryption kind.
 */
public final class ZipEncryptionChoice {

    public enum Kind {
        STANDARD,
        AES_128,
        AES_256
    }

    private ZipEncryptionChoice() {}

    public static Kind parse(String encryptionMethodName) {
        if (encryptionMethodName == null || encryptionMethodName.isEmpty()) {
            return Kind.STANDARD;
        }
        if ("STANDARD".equals(encryptionMethodName)) {
            return Kind.STANDARD;
        }
        // Only the prefix and suffix are checked, so "AES256" gives AES_256 and any other
        // AES-prefixed name, such as "AES_192", gives AES_128.
        if (encryptionMethodName.startsWith("AES")) {
            if (encryptionMethodName.endsWith("256")) {
                return Kind.AES_256;
            }
            return Kind.AES_128;
        }
        return Kind.STANDARD;
    }
}
