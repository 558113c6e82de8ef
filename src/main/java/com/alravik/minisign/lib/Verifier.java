package com.alravik.minisign.lib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Verifies signatures on streaming messages, with controlled memory usage. (Buffer size is controlled by implementation.)
 */
public abstract sealed class Verifier permits VerifierBcPreHash, VerifierBcLegacy {
    final Signer jsig;
    final byte[] signature;
    private final String trustedComment;
    private final byte[] globalSignature;

    Verifier(Signer jsig, byte[] signature, String trustedComment, byte[] globalSignature) {
        this.jsig = jsig;
        this.signature = signature;
        this.trustedComment = trustedComment;
        this.globalSignature = globalSignature;
    }

    /**
     * Picks the implementation from the signature's algorithm. Each verifier gets its own signer,
     * so one instance must not be shared across threads or reused for another message.
     */
    static Verifier of(PublicKey pk, Signature sig) throws MinisignException {
        var jpk = new Ed25519PublicKeyParameters(pk.key);
        var jsig = new Ed25519Signer();
        return switch(sig.algorithm()) {
            case Legacy -> new VerifierBcLegacy(jpk, jsig, sig.signature, sig.trustedComment, sig.globalSignature);
            case PreHash -> new VerifierBcPreHash(jpk, jsig, sig.signature, sig.trustedComment, sig.globalSignature);
        };
    }

    /**
     * Feeds the data to be verified to the Verifier. After supplying the entirety of the data, call {@link #verify()} to determine the success of the verification.
     *
     * @param bytes Data to be verified
     * @throws NullPointerException If <code>bytes</code> is <code>null</code>.
     */
    public final void update(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes must not be null");
        updateImpl(bytes, 0, bytes.length);
    }

    /**
     * @see #update(byte[])
     * @param bytes
     * @param offset
     * @param length
     */
    public final void update(byte[] bytes, int offset, int length) {
        Objects.requireNonNull(bytes, "bytes must not be null");
        if (offset < 0 || length < 0 || offset + length > bytes.length)
            throw new IndexOutOfBoundsException("bytes.length=" + bytes.length + ", offset=" + offset + ", length=" + length);
        updateImpl(bytes, offset, length);
    }

    public final long update(InputStream stream) throws IOException {
        Objects.requireNonNull(stream, "stream must not be null");
        return updateImpl(stream, new byte[4096]);
    }

    public final long update(InputStream stream, long limit) throws IOException {
        Objects.requireNonNull(stream, "stream must not be null");
        if (limit < 0) {
            throw new IllegalArgumentException("limit must not be negative");
        } else if (limit == 0) {
            return 0;
        }
        return updateImpl(stream, new byte[4096], limit);
    }

    public final long update(InputStream stream, byte[] buf) throws IOException {
        Objects.requireNonNull(stream, "stream must not be null");
        Objects.requireNonNull(buf, "buf must not be null");
        return updateImpl(stream, buf);
    }

    public final long update(InputStream stream, byte[] buf, long limit) throws IOException {
        Objects.requireNonNull(stream, "stream must not be null");
        Objects.requireNonNull(buf, "buf must not be null");
        if (limit < 0) {
            throw new IllegalArgumentException("limit must not be negative");
        } else if (limit == 0) {
            return 0;
        }
        return updateImpl(stream, buf, limit);
    }

    /**
     * Determines if the data fed into this verifier matches the signature given in the constructor.
     *
     * @throws MinisignException If the verification fails.
     */
    public final void verify() throws MinisignException {
        // verifyImpl must run first: it finishes the message check and leaves jsig initialized
        // with the public key and empty, ready for the global signature.
        if (!verifyImpl())
            throw new MinisignException("Signature verification failed");
        // The global signature covers the message signature bytes followed by the UTF-8 trusted
        // comment, so an edited comment fails here even when the message check passed.
        jsig.update(signature, 0, signature.length);

        var tc = trustedComment.getBytes(StandardCharsets.UTF_8);
        jsig.update(tc, 0, tc.length);
        if (!jsig.verifySignature(globalSignature))
            throw new MinisignException("Signature verification failed");
    }

    private long updateImpl(InputStream stream, byte[] buf) throws IOException {
        int read = 0;
        long totalRead = 0;
        // Only a negative read ends the loop. A zero-byte read just loops again. The return value
        // is the number of message bytes fed.
        while ((read = stream.read(buf, 0, buf.length)) >= 0) {
            updateImpl(buf, 0, read);
            totalRead += read;
        }
        return totalRead;
    }

    private long updateImpl(InputStream stream, byte[] buf, long limit) throws IOException {
        long totalRead = 0;
        while (limit > 0) {
            // The chunk is the smaller of the remaining limit and the buffer, so it always fits
            // an int. Example: limit 10000, buffer 4096 reads 4096, 4096, then 1808.
            var sz = Math.clamp(limit, 0, buf.length);
            var read = stream.read(buf, 0, sz);
            // A stream that ends early returns fewer bytes than the limit. Callers can compare the
            // result to the limit.
            if (read < 0)
                return totalRead;
            updateImpl(buf, 0, read);
            totalRead += read;
            limit -= read;
        }
        return totalRead;
    }


    abstract void updateImpl(byte[] bytes, int offset, int length);

    /**
     * Must leave jsig initialized for verification and holding no data, because verify() reuses
     * it.
     */
    abstract boolean verifyImpl();
}
