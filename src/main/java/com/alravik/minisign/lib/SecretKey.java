/*
 * Holds an Ed25519 signing key and lets it be generated, loaded, locked with a password, unlocked,
 * used for signing and saved. The key is stored as a comment line plus a Base64 line holding a
 * fixed 158-byte record. decode and generate build instances. encrypt and decrypt rewrite the key
 * id, key bytes and checksum in place by XORing them with an scrypt keystream, switching
 * kdfAlgorithm between the scrypt code and blank. sign needs the unlocked state, so a loaded key
 * with a KDF set must pass through decrypt first. encode writes the layout decode reads, and
 * toFile saves through a temporary file that then replaces the target.
 */
package com.alravik.minisign.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.EdECPrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.jcajce.provider.asymmetric.edec.BCEdDSAPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.edec.KeyPairGeneratorSpi;
import org.bouncycastle.jcajce.provider.digest.Blake2b;
import org.jetbrains.annotations.Contract;

import static com.alravik.minisign.lib.Util.*;

/**
 * Instances are mutable: decrypt, encrypt, deinit and setUntrustedComment change fields, and the
 * constructor keeps the given arrays by reference.
 */
public final class SecretKey {
    private String untrustedComment;
    private final short signatureAlgorithm;
    private short kdfAlgorithm;
    private final short checksumAlgorithm;
    /**
     * 32 bytes in every shown path; encrypt overwrites its contents in place with random salt.
     */
    private final byte[] kdfSalt;
    private long kdfOpsLimit;
    private long kdfMemLimit;
    private long keyId;
    /**
     * 64 bytes: a 32-byte Ed25519 private seed followed by the 32-byte public key. sign reads from
     * offset 0 and getPublicKey copies bytes 32 to 63. These bytes are XOR-masked while the key is
     * encrypted.
     */
    private final byte[] secretKey;
    /**
     * 32-byte BLAKE2b-256 digest over the algorithm bytes, the key id and the 64 key bytes;
     * decrypt recomputes it to tell a right password from a wrong one.
     */
    private final byte[] checksum;

    public static SecretKey decode(BufferedReader reader) throws IOException, MinisignException {
        SecretKey sk = null;
        // The whole first line, including any label, is kept and written back unchanged by encode;
        // a missing line becomes an empty string.
        var untrustedComment = Objects.requireNonNullElse(reader.readLine(), "").trim();
        var encodedKey = Objects.requireNonNullElse(reader.readLine(), "").trim();
        // The basic decoder throws IllegalArgumentException on characters outside its alphabet; an
        // empty line decodes to zero bytes and fails the length check.
        var bin = Base64.getDecoder().decode(encodedKey);
        try {
            // 2 signature algorithm + 2 KDF + 2 checksum algorithm + 32 salt + 8 ops + 8 mem + 8
            // key id + 64 key + 32 checksum = 158 bytes, giving the offsets 0, 2, 4, 6, 38, 46,
            // 54, 62 and 126 used below.
            if (bin.length != 2 + 2 + 2 + 32 + 8 + 8 + 8 + 64 + 32) {
                throw new MinisignException("Invalid encoding");
            }
            // copyOfRange gives the instance its own arrays, so the temporary buffer can be wiped
            // in finally.
            sk = new SecretKey(untrustedComment, readShortLe(bin, 0), readShortLe(bin, 2),
                               readShortLe(bin, 4), Arrays.copyOfRange(bin, 6, 38),
                               readLongLe(bin, 38), readLongLe(bin, 46),
                               readLongLe(bin, 54), Arrays.copyOfRange(bin, 62, 126),
                               Arrays.copyOfRange(bin, 126, 158));
        } finally {
            secureZero(bin);
        }
        // The KDF code is not checked here; an unknown one is rejected only when decrypt or
        // encrypt runs.
        if (sk.signatureAlgorithm != ALGORITHM_Ed) {
            throw new MinisignException("Unsupported algorithm");
        }
        if (sk.checksumAlgorithm != ALGORITHM_B2) {
            throw new MinisignException("Unsupported checksum algorithm");
        }
        return sk;
    }

    public static SecretKey fromFile(Path file) throws IOException,  MinisignException{
        try(var r = Files.newBufferedReader(file)) {
            return decode(r);
        }
    }

    /**
     * Creates an unencrypted key with a random 8-byte id, a zero salt and zero limits; encrypt
     * must run afterwards for the key to be password-protected.
     */
    public static SecretKey generate() throws MinisignException {
        var kp = new KeyPairGeneratorSpi.Ed25519().generateKeyPair();
        var keyId = new byte[8];
        try {
            SecureRandom.getInstanceStrong().nextBytes(keyId);
        } catch (NoSuchAlgorithmException e) {
            throw new MinisignException("Failed to generate random key", e);
        }
        var secretKey = kp.getPrivate();
        // getBytes returns an Optional; orElseThrow throws NoSuchElementException if the raw 32
        // bytes are not exposed.
        var bytes = ((EdECPrivateKey) secretKey).getBytes().orElseThrow();
        var pubBytes = ((BCEdDSAPublicKey) kp.getPublic()).getPointEncoding();
        var key = new byte[64];
        System.arraycopy(bytes, 0, key, 0, 32);
        System.arraycopy(pubBytes, 0, key, 32, 32);
        // Hashes the bytes 'E' and 'd', then the key id, then the 64 key bytes, the same order
        // decrypt uses: algorithm bytes, id, key.
        var hasher = new Blake2bDigest(256);
        hasher.update((byte) 'E');
        hasher.update((byte) 'd');
        hasher.update(keyId, 0, keyId.length);
        hasher.update(key, 0, key.length);
        var checksum = new byte[32];
        hasher.doFinal(checksum, 0);
        return new SecretKey("untrusted comment: minisign encrypted secret key", ALGORITHM_Ed, ALGORITHM_BLANK,
                ALGORITHM_B2, new byte[32], 0, 0,
                readLongLe(keyId, 0), key, checksum);
    }

    // XORs key id, secret key and checksum with the scrypt keystream; the same operation encrypts and decrypts.
    private static long xorData(byte[] stream, byte[] sk, byte[] cs, long keyId) {
        // Stream bytes 0-7 mask the key id, 8-71 the key and 72-103 the checksum; bytes 104 and
        // 105 of the 106-byte stream are not used here. sk and cs change in place.
        keyId ^= readLongLe(stream, 0);
        for (var i = 0; i < 64; i++) {
            sk[i] ^= stream[i + 8];
        }
        for (var i = 0; i < 32; i++) {
            cs[i] ^= stream[i + 72];
        }
        return keyId;
    }

    private SecretKey(
            String untrustedComment,
            short signatureAlgorithm,
            short kdfAlgorithm,
            short checksumAlgorithm,
            byte[] kdfSalt,
            long kdfOpsLimit,
            long kdfMemLimit,
            long keyId,
            byte[] secretKey,
            byte[] checksum) {
        this.untrustedComment = untrustedComment;
        this.signatureAlgorithm = signatureAlgorithm;
        this.kdfAlgorithm = kdfAlgorithm;
        this.checksumAlgorithm = checksumAlgorithm;
        this.kdfSalt = kdfSalt;
        this.kdfOpsLimit = kdfOpsLimit;
        this.kdfMemLimit = kdfMemLimit;
        this.keyId = keyId;
        this.secretKey = secretKey;
        this.checksum = checksum;
    }

    /**
     * Wipes the salt, key and checksum arrays; the key id and comment remain, and a later sign,
     * encode or getPublicKey would work on zero bytes.
     */
    public void deinit() {
        secureZero(kdfSalt);
        secureZero(secretKey);
        secureZero(checksum);
    }

    public long getKeyId() {
        return keyId;
    }

    public String getUntrustedComment() {
        return untrustedComment;
    }

    public void setUntrustedComment(String untrustedComment) {
        Objects.requireNonNull(untrustedComment);
        this.untrustedComment = untrustedComment;
    }

    /**
     * Any non-blank KDF code counts as encrypted, including codes that decrypt rejects.
     */
    public boolean encrypted() {
        return kdfAlgorithm != ALGORITHM_BLANK;
    }

    @Contract(mutates = "this")
    public void decrypt(byte[] password) throws MinisignException {
        Objects.requireNonNull(password);
        // An unencrypted key is left as it is, whatever password is given.
        if (kdfAlgorithm == ALGORITHM_BLANK) {
            return;
        }
        if (kdfAlgorithm != ALGORITHM_Sc) {
            throw new MinisignException("Unsupported KDF algorithm");
        }
        Objects.requireNonNull(kdfSalt);
        // 106 bytes: enough for xorData, and then reused as the input and output buffer for the
        // checksum hash.
        var scratch = scryptKey(kdfOpsLimit, kdfMemLimit, kdfSalt, password, 2 + 8 + 64 + 32);
        byte[] sk = null;
        byte[] cs = null;
        try {
            // Works on copies, so a wrong password leaves the masked fields and key id untouched.
            sk = Arrays.copyOf(secretKey, secretKey.length);
            cs = Arrays.copyOf(checksum, checksum.length);
            var keyId = xorData(scratch, sk, cs, this.keyId);
            var hasher = new Blake2bDigest(256);
            // Overwrites the first 10 stream bytes, which xorData already used, with the algorithm
            // code and the unmasked key id to form the hash input.
            writeShortLe(scratch, 0, signatureAlgorithm);
            writeLongLe(scratch, 2, keyId);
            hasher.update(scratch, 0,  2 + 8);
            hasher.update(sk, 0, sk.length);
            hasher.doFinal(scratch, 0);
            // Sums byte differences over all 32 bytes instead of stopping at the first mismatch.
            // acc is zero only when every byte matches, and it is at most 32 * 255 = 8160, so it
            // cannot overflow.
            var acc = 0;
            for (var i = 0; i < 32; i++) {
                acc += (scratch[i] ^ cs[i]) & 0xff;
            }
            if (acc != 0) {
                throw new MinisignException("Wrong password");
            }
            // Only after the check passes are the unmasked bytes copied into the fields and the
            // KDF marked blank.
            System.arraycopy(sk, 0, secretKey, 0, sk.length);
            System.arraycopy(cs, 0, checksum, 0, cs.length);
            this.keyId = keyId;
            kdfAlgorithm = ALGORITHM_BLANK;
        } finally {
            // Runs on both success and failure, wiping the keystream and both working copies.
            secureZero(scratch);
            secureZero(sk);
            secureZero(cs);
        }
    }

    public Signature sign(InputStream data, String trustedComment) throws IOException,  MinisignException{
        // Encrypted keys hold masked bytes, so signing is refused until decrypt has run.
        if (kdfAlgorithm != ALGORITHM_BLANK) {
            throw new MinisignException("Cannot use encrypted private key for signing!");
        }
        // Data is hashed with BLAKE2b-512 in 4096-byte chunks, and Ed25519 signs the 64-byte
        // digest rather than the raw data. The stream is read to its end but not closed.
        final var hasher = new Blake2b.Blake2b512();
        var buf = new byte[4096];
        while (true) {
            var read = data.read(buf);
            if (read < 0) {
                break;
            }
            hasher.update(buf, 0, read);
        }
        var signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(secretKey, 0));
        var dgst = hasher.digest();
        signer.update(dgst, 0, dgst.length);
        var sigBytes = signer.generateSignature();
        // generateSignature resets the signer, so the global signature covers the first signature
        // followed by the UTF-8 bytes of the trusted comment.
        signer.update(sigBytes, 0, sigBytes.length);
        var cmt = trustedComment.getBytes(StandardCharsets.UTF_8);
        signer.update(cmt, 0, cmt.length);
        var globalSigBytes = signer.generateSignature();
        // The untrusted comment starts empty; callers can set it with setUntrustedComment.
        return new Signature("", ALGORITHM_ED, keyId, sigBytes, trustedComment, globalSigBytes);
    }

    public Signature signFile(Path file, String trustedComment) throws IOException, MinisignException {
        try(var in = Files.newInputStream(file)) {
            return sign(in, trustedComment);
        }
    }

    public PublicKey getPublicKey() {
        Objects.requireNonNull(secretKey);
        // The public half is copied out of bytes 32 to 63, so callers cannot change the key's own
        // array.
        return new PublicKey(ALGORITHM_Ed, keyId, Arrays.copyOfRange(secretKey, 32, 64));
    }

    @Contract(mutates = "this")
    public void encrypt(byte[] password) throws MinisignException {
        // A null password throws NullPointerException here; an empty one is refused.
        if (password.length == 0) {
            throw new MinisignException("Empty password");
        }
        if (kdfAlgorithm != ALGORITHM_BLANK) {
            if (kdfAlgorithm == ALGORITHM_Sc) {
                throw new MinisignException("Already encrypted");
            }
            throw new MinisignException("Unsupported KDF algorithm");
        }
        SecureRandom rng;
        try {
            rng = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            throw new MinisignException("Failed to get SecureRandom", e);
        }
        rng.nextBytes(kdfSalt);
        // Fixed cost values; scryptKey turns them into N = 16384, r = 8 and p = 1.
        kdfOpsLimit = 524288;
        kdfMemLimit = 16777216;
        // These fields are written by encode, so decrypt can derive the same stream from the
        // stored salt and limits.
        kdfAlgorithm = ALGORITHM_Sc;
        var stream = scryptKey(kdfOpsLimit, kdfMemLimit, kdfSalt, password, 2 + 8 + 64 + 32);
        try {
            // Masks the key, checksum and key id in place; from here until decrypt, the object and
            // encode hold only masked data.
            this.keyId = xorData(stream, secretKey, checksum, keyId);
        } finally {
            secureZero(stream);
        }
    }

    /**
     * Writes the comment line verbatim, then the 158-byte record in decode's layout as one Base64
     * line, and flushes the writer without closing it.
     */
    public void encode(Writer writer) throws IOException {
        writer.write(untrustedComment);
        writer.write("\n");
        var bin = new byte[2 + 2 + 2 + 32 + 8 + 8 + 8 + 64 + 32];
        writeShortLe(bin, 0, signatureAlgorithm);
        writeShortLe(bin, 2, kdfAlgorithm);
        writeShortLe(bin, 4, checksumAlgorithm);
        System.arraycopy(kdfSalt, 0, bin, 6, 32);
        writeLongLe(bin, 38, kdfOpsLimit);
        writeLongLe(bin, 46, kdfMemLimit);
        writeLongLe(bin, 54, keyId);
        System.arraycopy(secretKey, 0, bin, 62, 64);
        System.arraycopy(checksum, 0, bin, 126, 32);
        var encoded = Base64.getEncoder().encodeToString(bin);
        writer.write(encoded);
        writer.write('\n');
        writer.flush();
    }

    public void toFile(Path file) throws IOException {
        // Created in the default temp directory with owner-only read and write, where the file
        // system supports POSIX permissions.
        final var tmpFile = createTempFileWithPosixPermissions("minisign4j", ".priv", PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
        try(var f = Files.newBufferedWriter(tmpFile)) {
            encode(f);
        }
        // Replaces any existing target; permissions are then set again on the target itself.
        moveFileAtomicSafe(tmpFile, file);
        setPosixPermissions(file, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
    }

}
