/*
 * Checks an Ed25519 signature over a BLAKE2b-512 digest of the message: chunks only update the
 * digest, and verifyImpl finalizes it and then checks the signature against those 64 bytes.
 */
package com.alravik.minisign.lib;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.Blake2bDigest;

final class VerifierBcPreHash extends Verifier {
    private final Blake2bDigest md = new Blake2bDigest(512);
    private final CipherParameters jpk;

    VerifierBcPreHash(CipherParameters jpk, Signer jsig, byte[] signature, String trustedComment, byte[] globalSignature) {
        super(jsig, signature, trustedComment, globalSignature);
        this.jpk = jpk;
    }

    @Override
    void updateImpl(byte[] bytes, int offset, int length) {
        md.update(bytes, offset, length);
    }

    @Override
    boolean verifyImpl() {
        // 64 bytes holds the full 512-bit digest that doFinal writes.
        var digest = new byte[64];
        md.doFinal(digest, 0);
        jsig.init(false, jpk);
        jsig.update(digest, 0, digest.length);
        return jsig.verifySignature(signature);
    }
}
