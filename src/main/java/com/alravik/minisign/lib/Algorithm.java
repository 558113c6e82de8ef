package com.alravik.minisign.lib;

public enum Algorithm {
    PreHash, @Deprecated
    Legacy;

    /**
     * Any value other than these two constants throws instead of defaulting.
     */
    static Algorithm of(short signatureAlgorithm) throws MinisignException {
        return switch (signatureAlgorithm) {
            case 17477 -> PreHash;
            case 25669 -> Legacy;
            default -> throw new MinisignException("Unsupported algorithm");
        };
    }
}
