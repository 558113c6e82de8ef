/*
 * Checked exception for minisign failures, carrying a message and optionally an underlying cause.
 */
package com.alravik.minisign.lib;

public final class MinisignException extends Exception {
    public MinisignException(String msg) {
        super(msg);
    }

    public MinisignException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
