/*
 * Maps a short signature-algorithm code to PreHash for ALGORITHM_ED or Legacy for ALGORITHM_Ed,
 * and throws MinisignException for any other code.
 */
package com.alravik.minisign.lib;

public enum Algorithm {
    PreHash, @Deprecated
    Legacy;

    static Algorithm of(short signatureAlgorithm) throws MinisignException {
        return switch (signatureAlgorithm) {
            case Util.ALGORITHM_ED -> PreHash;
            case Util.ALGORITHM_Ed -> Legacy;
            default -> throw new MinisignException("Unsupported algorithm");
        };
    }
}
