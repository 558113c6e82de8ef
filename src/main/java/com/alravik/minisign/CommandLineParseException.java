package com.alravik.minisign;

/**
 * It is checked, so Main must handle a bad command line and show the usage.
 */
public final class CommandLineParseException extends Exception {
    public CommandLineParseException(String msg) {
        super(msg);
    }

    public CommandLineParseException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
