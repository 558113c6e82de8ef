/*
 * Reads, writes and applies minisign public keys in two text forms. The first is a comment line
 * followed by a base64 line of 42 bytes; the second is one-line OpenSSH "ssh-ed25519" entries with
 * the key id in the trailing comment. decode tries the SSH form first and falls back to the other,
 * reusing the line already read, while encodeToSsh and encode produce the two forms. verifier
 * checks a signature's key id against this key before Verifier takes over, and toFile writes
 * through a temporary file.
 */
package com.alravik.minisign.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import lombok.Getter;
import lombok.val;
import org.jspecify.annotations.Nullable;

import static java.nio.file.attribute.PosixFilePermission.GROUP_READ;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;

public final class PublicKey {
    private static final int KEY_LENGTH = 32;
    private static final int KEY_ID_LENGTH = 8;
    private static final String KEY_TYPE = "ssh-ed25519";
    /**
     * One byte per character, giving both the type string and the length field of 11 in the SSH
     * blob.
     */
    private static final byte[] KEY_TYPE_BYTES = KEY_TYPE.getBytes(StandardCharsets.ISO_8859_1);
    private static final String KEY_ID_PREFIX = "minisign key ";
    private static final String DEFAULT_UNTRUSTED_COMMENT = "untrusted comment: minisign public key";

    @Getter
    private String untrustedComment;
    final short signatureAlgorithm;
    /**
     * 0 means no id is known, as for an SSH line without a "minisign key" comment. It makes
     * verifier skip the id check.
     */
    @Getter
    final long keyId;
    final byte[] key;

    public static PublicKey decodeFromBase64(String str) throws MinisignException {
        return decodeFromBase64(str.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * 56 base64 characters decode to 42 bytes: the little-endian algorithm at offset 0, the
     * little-endian key id at offset 2 and the 32-byte key at offset 10. Input must be trimmed
     * first. Characters outside the base64 alphabet raise the decoder's IllegalArgumentException.
     */
    public static PublicKey decodeFromBase64(byte[] bytes) throws MinisignException {
        if (bytes.length != 56) {
            throw new MinisignException("Invalid encoding");
        }
        final Base64.Decoder b64 = Base64.getDecoder();
        final byte[] bin = new byte[42];
        b64.decode(bytes, bin);
        final short algo = Util.readShortLe(bin, 0);
        if (algo != Util.ALGORITHM_Ed) {
            throw new MinisignException("Unsupported algorithm");
        }
        return new PublicKey(DEFAULT_UNTRUSTED_COMMENT,
                             Util.ALGORITHM_Ed,
                             Util.readLongLe(bin, 2),
                             Arrays.copyOfRange(bin, 10, 10 + KEY_LENGTH));
    }

    public static PublicKey[] decodeFromSsh(BufferedReader lines) throws IOException, MinisignException {
        return decodeFromSsh(lines.readLine(), lines);
    }

    /**
     * The first line serves both attempts, either as the first SSH entry or as the untrusted
     * comment. The fallback relies on decodeFromSsh throwing on a non-SSH first line before
     * reading more, so the next readLine yields the base64 line. When both fail, the base64 error
     * is thrown with the SSH error attached as suppressed.
     */
    public static PublicKey[] decode(BufferedReader lines) throws IOException, MinisignException {
        String untrustedComment = lines.readLine();
        try {
            return decodeFromSsh(untrustedComment, lines);
        } catch (Exception suppressed) {
            // Not in SSH format; fall back to the minisign comment + base64 line format
            val b64 = Objects.requireNonNullElse(lines.readLine(), "").trim();
            try {
                val res = decodeFromBase64(b64.getBytes(StandardCharsets.ISO_8859_1));
                val uc = untrustedComment == null ? DEFAULT_UNTRUSTED_COMMENT : untrustedComment.trim();
                res.setUntrustedComment(uc);
                return new PublicKey[] { res };
            } catch (Exception e) {
                e.addSuppressed(suppressed);
                throw e;
            }
        }
    }

    public static PublicKey[] fromFile(Path file) throws IOException, MinisignException {
        try (val in = Files.newBufferedReader(file)) {
            return decode(in);
        }
    }

    /**
     * Reads one key per line until the end of input. A single bad or empty line fails the whole
     * call, as does a null first line. Each line splits on runs of spaces into at most three
     * parts: type, base64 blob and an optional comment.
     */
    private static PublicKey[] decodeFromSsh(String firstLine, BufferedReader lines) throws IOException, MinisignException {
        val result = new ArrayList<PublicKey>();
        for (var line = firstLine; line != null; line = lines.readLine()) {
            val parts = line.split(" +", 3);
            if (parts.length < 2) {
                throw new MinisignException("Invalid encoding");
            }
            val header = parts[0];
            if (!KEY_TYPE.equals(header)) {
                throw new MinisignException("Invalid encoding");
            }
            val encodedSshKey = parts[1];
            val sshKey = Base64.getDecoder().decode(encodedSshKey);
            // The expected blob is a 4-byte big-endian length of 11, the type bytes, and a 4-byte
            // big-endian length of 32, followed by the key at offset 19.
            if (Util.readIntBe(sshKey, 0) != KEY_TYPE_BYTES.length ||
                !Arrays.equals(sshKey,
                               4, 4 + KEY_TYPE_BYTES.length,
                               KEY_TYPE_BYTES, 0, KEY_TYPE_BYTES.length) ||
                Util.readIntBe(sshKey, 4 + KEY_TYPE_BYTES.length) != KEY_LENGTH) {
                throw new MinisignException("Invalid encoding");
            }
            var key = new byte[KEY_LENGTH];
            System.arraycopy(sshKey, 4 + KEY_TYPE_BYTES.length + 4, key, 0, KEY_LENGTH);
            long keyId = 0;
            if (parts.length > 2) {
                val rest = parts[2].trim();
                // "minisign key 1A2B" gives id 0x1A2B. The parse is unsigned, so 16 digits with
                // the top bit set still fit. Non-hex text throws NumberFormatException, and any
                // other comment leaves the id at 0.
                if (rest.startsWith(KEY_ID_PREFIX) && rest.length() > KEY_ID_PREFIX.length()) {
                    keyId = Long.parseUnsignedLong(rest, KEY_ID_PREFIX.length(), rest.length(), 16);
                }

            }
            result.add(new PublicKey(DEFAULT_UNTRUSTED_COMMENT, Util.ALGORITHM_Ed, keyId, key));
        }
        if (result.isEmpty()) {
            throw new MinisignException("Invalid encoding");
        }
        return result.toArray(new PublicKey[0]);
    }

    PublicKey(String untrustedComment, short signatureAlgorithm, long keyId, byte[] key) {
        this.untrustedComment = untrustedComment;
        this.signatureAlgorithm = signatureAlgorithm;
        this.keyId = keyId;
        this.key = key;
    }

    PublicKey(short signatureAlgorithm, long keyId, byte[] key) {
        this(DEFAULT_UNTRUSTED_COMMENT, signatureAlgorithm, keyId, key);
    }

    public void setUntrustedComment(String untrustedComment) {
        this.untrustedComment = Objects.requireNonNull(untrustedComment);
    }

    /**
     * The signature's id must equal this key's id unless this key's id is 0. Verifier.of picks
     * which verifier is returned.
     */
    public Verifier verifier(Signature signature) throws MinisignException {
        Objects.requireNonNull(signature, "signature must not be null");
        if (keyId != 0 && keyId != signature.keyId) {
            throw new MinisignException("Key ID mismatch");
        }
        return Verifier.of(this, signature);
    }

    /**
     * Verify the given signature for the given data and also verify the global signature for the signature +
     * trustedComment
     * @param input input stream containing the signed data
     * @param sig the signature that has signed this data
     * @param prehash {@code true} to require a prehashed signature; {@code false} or {@code null} accepts either
     * @throws IOException if the input stream throws an IOException
     * @throws MinisignException is the signature verification fails for any reason
     */
    public void verify(InputStream input, Signature sig, @Nullable Boolean prehash) throws IOException,
            MinisignException {
        // null and false behave alike; only true adds the requirement that the verifier be a
        // VerifierBcPreHash. Data is passed to update before verify is called.
        Verifier v = verifier(sig);
        if (prehash != null) {
            if (prehash && !(v instanceof VerifierBcPreHash)) {
                throw new MinisignException("Signature verification failed");
            }
        }
        v.update(input);
        v.verify();
    }

    /**
     * Verify the given signature for the given data file and also verify the global signature for the signature +
     * trustedComment
     * @param file input file containing the signed data
     * @param sig the signature that has signed this data
     * @param prehash {@code true} to require a prehashed signature; {@code false} or {@code null} accepts either
     * @throws IOException if the input file throws an IOException
     * @throws MinisignException is the signature verification fails for any reason
     */
    public void verifyFile(Path file, Signature sig, @Nullable Boolean prehash) throws IOException, MinisignException {
        try (InputStream input = Files.newInputStream(file)) {
            verify(input, sig, prehash);
        }
    }

    /**
     * Builds the 51-byte blob that decodeFromSsh expects for a 32-byte key and appends the id as
     * 16 uppercase hex digits. For example, 0x1A2B becomes "minisign key 0000000000001A2B", which
     * decodes back to the same id.
     */
    public String encodeToSsh() {
        val sshKey = new byte[4 + KEY_TYPE_BYTES.length + 4 + key.length];
        Util.writeIntBe(sshKey, 0, KEY_TYPE_BYTES.length);
        System.arraycopy(KEY_TYPE_BYTES, 0, sshKey, 4, KEY_TYPE_BYTES.length);
        Util.writeIntBe(sshKey, 4 + KEY_TYPE_BYTES.length, key.length);
        System.arraycopy(key, 0, sshKey, 4 + KEY_TYPE_BYTES.length + 4, key.length);
        val encoded = Base64.getEncoder().encodeToString(sshKey);
        return String.format("%s %s %s%016X", KEY_TYPE, encoded, KEY_ID_PREFIX, keyId);
    }

    /**
     * Writes the comment line exactly as stored, then the 42-byte layout that decodeFromBase64
     * reads, as 56 characters. The writer is flushed but left open for the caller.
     */
    public void encode(Writer writer) throws IOException {
        writer.write(untrustedComment);
        writer.write('\n');
        final byte[] bin = new byte[42];
        Util.writeShortLe(bin, 0, signatureAlgorithm);
        Util.writeLongLe(bin, 2, keyId);
        System.arraycopy(key, 0, bin, 10, KEY_LENGTH);
        final String encoded = Base64.getEncoder().encodeToString(bin);
        writer.write(encoded);
        writer.write('\n');
        writer.flush();
    }

    /**
     * The temporary file is closed, and so complete, before Util.moveFileAtomicSafe places it.
     * Permissions are then set on the target: owner read-write, group and others read.
     */
    public void toFile(Path file) throws IOException {
        Path tmpFile = Files.createTempFile("minisign4j", ".pub");
        try (val w = Files.newBufferedWriter(tmpFile)) {
            this.encode(w);
        }
        Util.moveFileAtomicSafe(tmpFile, file);
        Util.setPosixPermissions(file,
                OWNER_READ,
                OWNER_WRITE,
                GROUP_READ,
                OTHERS_READ);
    }
}
