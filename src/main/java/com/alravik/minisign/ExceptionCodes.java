/*
 * Holds the message strings that Main throws with MinisignException and matches, by string
 * equality, against caught exception messages to choose which error report to print.
 */
package com.alravik.minisign;

public final class ExceptionCodes {
    public static final String INVALID_ENCODING = "Invalid encoding";
    public static final String KEY_ID_MISMATCH = "Key ID mismatch";
    public static final String SIGNATURE_VERIFICATION_FAILED = "Signature verification failed";
    public static final String UNSUPPORTED_CHECKSUM_ALGORITHM = "Unsupported checksum algorithm";
    public static final String UNSUPPORTED_KDF_ALGORITHM = "Unsupported KDF algorithm";
    public static final String UNSUPPORTED_ALGORITHM = "Unsupported algorithm";
    public static final String UNPRINTABLE_CHARACTERS = "Unprintable characters";
}
