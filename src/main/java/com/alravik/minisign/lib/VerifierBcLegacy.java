/*
 * Checks an Ed25519 signature over the raw message by passing each chunk straight into the signer,
 * which the constructor already initialized for verification, so the base class can keep using the
 * same signer afterward.
 */
package com.alravik.minisign.lib;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Signer;

final class VerifierBcLegacy extends Verifier {
    public VerifierBcLegacy(CipherParameters jpk, Signer jsig, byte[] signature, String trustedComment, byte[] globalSignature) {
        super(jsig, signature, trustedComment, globalSignature);
        jsig.init(false, jpk);
    }

    @Override
    void updateImpl(byte[] bytes, int offset, int length) {
        jsig.update(bytes, offset, length);
    }

    @Override
    boolean verifyImpl() {
        return jsig.verifySignature(signature);
    }
}
