/*
 * Exercises the library classes directly and, for legacy signatures, through MainTest.run, which
 * drives the whole command line. The tests cover feeding a verifier in pieces, a hand-built legacy
 * signature that only passes with -l, a key ID with its top bit set surviving an SSH line round
 * trip, the mapping from scrypt limits to parameters, a failed decrypt that leaves the key as it
 * was, and length checks when a signature is decoded.
 */
package com.alravik.minisign.lib;

import com.alravik.minisign.MainTest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class LibraryTest {
    @Test
    void verifierTakesDataInPiecesAndCoversTrustedComment() throws Exception {
        final var sk = SecretKey.generate();
        final var pk = sk.getPublicKey();
        final var data = "some data to sign".getBytes(UTF_8);
        final var sig = sk.sign(new ByteArrayInputStream(data), "comment");

        final var v = pk.verifier(sig);
        // The first 5 bytes go in as an array and the rest come from a stream, so both update
        // paths feed the same running check.
        v.update(data, 0, 5);
        // The bytes past the limit must stay unread, or the signature no longer matches.
        final var padded = Arrays.copyOf(data, data.length + 3);
        final var rest = new ByteArrayInputStream(padded, 5, padded.length - 5);
        // The data is 17 bytes, so the limit is 12 while the stream holds 15; update must stop at
        // 12, report 12, and leave the 3 zero bytes unread.
        assertEquals(data.length - 5, v.update(rest, data.length - 5));
        v.verify();

        // The data signature and global signature are kept but the trusted comment changes, so
        // only the global signature check can catch it.
        final var edited = new Signature("", sig.signatureAlgorithm, sig.keyId, sig.signature, "edited",
                                         sig.globalSignature);
        final var ve = pk.verifier(edited);
        ve.update(data);
        assertThrows(MinisignException.class, ve::verify);
    }

    @Test
    void legacySignatureNeedsLegacyFlag(@TempDir Path dir) throws Exception {
        final var data = Files.writeString(dir.resolve("a.txt"), "legacy data");
        // The data is signed whole with plain Ed25519, not prehashed, and the global signature
        // covers the data signature followed by the trusted comment bytes.
        final var priv = new Ed25519PrivateKeyParameters(new SecureRandom());
        final var signer = new Ed25519Signer();
        signer.init(true, priv);
        final var bytes = Files.readAllBytes(data);
        signer.update(bytes, 0, bytes.length);
        final var sigBytes = signer.generateSignature();
        final var tc = "old style".getBytes(UTF_8);
        signer.update(sigBytes, 0, sigBytes.length);
        signer.update(tc, 0, tc.length);
        final var global = signer.generateSignature();

        final var pub = dir.resolve("k.pub");
        // Key ID 42 is written into both the public key and the signature, so the key ID check
        // passes and only the legacy algorithm decides the exit code.
        new PublicKey(Util.ALGORITHM_Ed, 42, priv.generatePublicKey().getEncoded()).toFile(pub);
        new Signature("legacy", Util.ALGORITHM_Ed, 42, sigBytes, "old style", global)
                .toFile(dir.resolve("a.txt.minisig"));

        // Without -l the legacy signature is refused and the run exits with 1.
        assertEquals(1, MainTest.run("", "-V", "-p", pub.toString(), "-m", data.toString()).code());
        final var res = MainTest.run("", "-V", "-l", "-p", pub.toString(), "-m", data.toString());
        assertEquals(0, res.code());
        assertEquals("Signature and comment signature verified\nTrusted comment: old style\n", res.out());
    }

    @Test
    void sshLineKeepsKeyIdWithTopBitSet() throws Exception {
        // As a signed long this ID is negative, so a conversion that treats it as signed while
        // writing or reading the SSH line would change it.
        final var pk = new PublicKey(Util.ALGORITHM_Ed, 0xCBE0B07A9A54D828L, new byte[32]);
        final var decoded = PublicKey.decodeFromSsh(new BufferedReader(new StringReader(pk.encodeToSsh())));
        assertEquals(1, decoded.length);
        assertEquals(0xCBE0B07A9A54D828L, decoded[0].getKeyId());
    }

    @Test
    void scryptKeyMapsLimitsToParameters() {
        final var salt = new byte[32];
        final var pw = "pw".getBytes(UTF_8);
        // Memory bound: N = mem / 8 / 128 = 1024 and p = ops / 4 / N / 8 = 4.
        assertArrayEquals(SCrypt.generate(pw, salt, 1024, 8, 4, 32), Util.scryptKey(131072, 1 << 20, salt, pw, 32));
        // Ops bound after flooring 0 to 32768: N = 32768 / 32 = 1024 and p = 1.
        assertArrayEquals(SCrypt.generate(pw, salt, 1024, 8, 1, 32), Util.scryptKey(0, 1L << 30, salt, pw, 32));
    }

    @Test
    void wrongPasswordLeavesKeyEncryptedAndUnchanged() throws Exception {
        final var sk = SecretKey.generate();
        final var keyId = sk.getKeyId();
        sk.encrypt("pw".getBytes(UTF_8));
        // The encoded text is taken before the bad password so any change from the failed decrypt
        // would show.
        final var before = encode(sk);

        final var e = assertThrows(MinisignException.class, () -> sk.decrypt("bad".getBytes(UTF_8)));
        assertEquals("Wrong password", e.getMessage());
        assertTrue(sk.encrypted());
        assertEquals(before, encode(sk));

        // The right password must still work afterwards and bring back the original key ID.
        sk.decrypt("pw".getBytes(UTF_8));
        assertEquals(keyId, sk.getKeyId());
    }

    @Test
    void signatureDecodeRefusesRecordsOfWrongLength() throws Exception {
        final var b64 = Base64.getEncoder();
        // A 74-byte record and a 64-byte global signature are the accepted sizes; each bad case
        // changes one of them by a single byte.
        final var record = b64.encodeToString(new byte[74]);
        final var global = b64.encodeToString(new byte[64]);
        assertEquals("t", decodeSignature(record, global).getTrustedComment());

        for (final var bad : new String[][] {{b64.encodeToString(new byte[73]), global},
                                            {record, b64.encodeToString(new byte[65])}}) {
            final var e = assertThrows(MinisignException.class, () -> decodeSignature(bad[0], bad[1]));
            assertEquals("Invalid encoding", e.getMessage());
        }
    }

    private static Signature decodeSignature(String record, String global) throws Exception {
        final var text = "untrusted comment: u\n" + record + "\ntrusted comment: t\n" + global + "\n";
        return Signature.decode(new BufferedReader(new StringReader(text)));
    }

    private static String encode(SecretKey sk) throws Exception {
        final var w = new StringWriter();
        sk.encode(w);
        return w.toString();
    }
}
