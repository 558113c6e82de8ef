package com.alravik.minisign;

import com.alravik.minisign.lib.MinisignException;
import com.alravik.minisign.lib.PublicKey;
import com.alravik.minisign.lib.SecretKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class MainTest {
    @TempDir
    Path dir;

    public record Result(int code, String out, String err) {
    }

    /**
     * Runs the program as main does, but with passwords and answers read from the given stdin.
     */
    public static Result run(String stdin, String... args) throws Exception {
        final var out = new ByteArrayOutputStream();
        final var err = new ByteArrayOutputStream();
        final var main = new Main(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)),
                                  new PrintStream(out, true, StandardCharsets.UTF_8),
                                  new PrintStream(err, true, StandardCharsets.UTF_8), false);
        final var code = main.run(args);
        return new Result(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    private Path key(String name, String password) throws Exception {
        final var sk = dir.resolve(name);
        assertEquals(0, run(password + "\n", "-G", "-s", sk.toString()).code());
        return sk;
    }

    private Path file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    private static String keyId(Path pub) throws Exception {
        return "%016X".formatted(PublicKey.fromFile(pub)[0].getKeyId());
    }

    @Test
    void helpAndBadArgumentsPrintUsage() throws Exception {
        final var help = run("", "-h");
        assertEquals(1, help.code());
        assertTrue(help.err().startsWith("Usage:\n-h, --help"));

        final var unknown = run("", "-x");
        assertEquals(1, unknown.code());
        assertTrue(unknown.err().startsWith("Unknown short parameter \"x\".\nUsage:"));

        final var dangling = run("", "-V", "foo");
        assertEquals(1, dangling.code());
        assertTrue(dangling.err().startsWith("Dangling argument \"foo\".\nUsage:"));
    }

    @Test
    void versionPrintsNameAndVersion() throws Exception {
        final var res = run("", "-v");
        assertEquals(0, res.code());
        assertTrue(res.out().matches("\\S+ 0\\.1\\.0\\R"), res.out());
    }

    @Test
    void generateWritesKeyPairAndAsksBeforeOverwriting() throws Exception {
        final var plain = key("plain.key", "");
        assertFalse(SecretKey.fromFile(plain).encrypted());
        assertTrue(Files.exists(dir.resolve("plain.key.pub")));

        final var sk = key("k.key", "pw");
        final var pk = dir.resolve("k.key.pub");
        assertTrue(SecretKey.fromFile(sk).encrypted());
        final var skBytes = Files.readAllBytes(sk);
        final var pkBytes = Files.readAllBytes(pk);

        final var res = run("n\n", "-G", "-s", sk.toString());
        assertEquals(1, res.code());
        assertTrue(res.err().contains("Warning: Both key files already exist:"));
        assertTrue(res.err().contains("Overwrite? (y/N): Aborted."));
        assertArrayEquals(skBytes, Files.readAllBytes(sk));
        assertArrayEquals(pkBytes, Files.readAllBytes(pk));
    }

    @Test
    void recreateNeedsTheRightPassword() throws Exception {
        final var sk = key("k.key", "pw");
        final var recreated = dir.resolve("r.pub");

        assertEquals(0, run("pw\n", "-R", "-s", sk.toString(), "-p", recreated.toString()).code());
        assertEquals(Files.readString(dir.resolve("k.key.pub")), Files.readString(recreated));

        final var other = dir.resolve("other.pub").toString();
        final var err = new ByteArrayOutputStream();
        final var main = new Main(new ByteArrayInputStream("\n".getBytes()),
                                  new PrintStream(OutputStream.nullOutputStream()), new PrintStream(err), false);
        final var empty = assertThrows(MinisignException.class,
                                       () -> main.run(new String[] {"-R", "-s", sk.toString(), "-p", other}));
        assertEquals("A password is required.", empty.getMessage());
        assertTrue(err.toString().contains("A password is required."));

        final var wrong = assertThrows(MinisignException.class,
                                       () -> run("bad\n", "-R", "-s", sk.toString(), "-p", other));
        assertEquals("Could not decode secret key: Wrong password", wrong.getMessage());
    }

    @Test
    void changePasswordReencryptsOrDecryptsTheKey() throws Exception {
        final var sk = key("k.key", "old");
        final var data = file("a.txt", "data").toString();

        final var mismatch = assertThrows(MinisignException.class, () -> run("old\nx\ny\n", "-K", "-s", sk.toString()));
        assertEquals("Passwords don't match", mismatch.getMessage());

        assertEquals(0, run("old\nnew\nnew\n", "-K", "-s", sk.toString()).code());
        assertThrows(MinisignException.class, () -> run("old\n", "-S", "-s", sk.toString(), "-m", data));
        assertEquals(0, run("new\n", "-S", "-s", sk.toString(), "-m", data).code());

        assertEquals(0, run("new\n\n", "-K", "-s", sk.toString()).code());
        assertFalse(SecretKey.fromFile(sk).encrypted());
    }

    @Test
    void signWritesOneSignaturePerFileWithComments() throws Exception {
        final var sk = key("k.key", "pw").toString();
        final var a = file("a.txt", "a").toString();
        final var b = file("b.txt", "b").toString();

        final var single = dir.resolve("single.sig").toString();
        assertEquals(0, run("pw\n", "-S", "-s", sk, "-m", a, "-o", single).code());
        assertEquals(0, run("", "-V", "-p", sk + ".pub", "-m", a, "-o", single).code());

        // One password line only: a second prompt would find no input.
        final var res = run("pw\n", "-S", "-s", sk, "-m", a, b, "-t", "tc text", "-c", "uc text");
        assertEquals(0, res.code());
        final var sigA = Files.readAllLines(dir.resolve("a.txt.minisig"));
        assertEquals("untrusted comment: uc text", sigA.get(0));
        assertEquals("trusted comment: tc text", sigA.get(2));
        assertTrue(Files.exists(dir.resolve("b.txt.minisig")));

        final var both = run("pw\n", "-S", "-s", sk, "-m", a, b, "-o", single);
        assertEquals(1, both.code());
        assertTrue(both.err().startsWith("Error: Cannot use -o with multiple input files"));

        final var emptyKey = file("empty.key", "").toString();
        final var e = assertThrows(MinisignException.class, () -> run("", "-S", "-s", emptyKey, "-m", a));
        assertEquals("Could not decode secret key: Invalid encoding", e.getMessage());
    }

    @Test
    void verifyChecksDataKeyAndComments() throws Exception {
        final var sk = key("k.key", "").toString();
        final var pub = dir.resolve("k.key.pub");
        final var data = file("a.txt", "data");
        final var sig = dir.resolve("a.txt.minisig");
        run("", "-S", "-s", sk, "-m", data.toString(), "-t", "my comment");

        final var good = run("", "-V", "-p", pub.toString(), "-m", data.toString());
        assertEquals(0, good.code());
        assertEquals("Signature and comment signature verified\nTrusted comment: my comment\n", good.out());

        final var b64 = Files.readAllLines(pub).get(1);
        assertEquals(0, run("", "-V", "-P", b64, "-m", data.toString()).code());

        final var notKey = run("", "-V", "-p", file("bad.pub", "not a key\n").toString(), "-m", data.toString());
        assertEquals(1, notKey.code());
        assertEquals("Error: Could not decode public key: Invalid encoding\n", notKey.err());

        key("other.key", "");
        final var otherPub = dir.resolve("other.key.pub");
        final var other = run("", "-V", "-p", otherPub.toString(), "-m", data.toString());
        assertEquals(1, other.code());
        assertEquals("Signature verification failed: key ID mismatch\nSignature key ID: " + keyId(pub) +
                     "\nPublic key ID:   " + keyId(otherPub) + "\n", other.err());

        final var sigText = Files.readString(sig);
        Files.writeString(sig, sigText.replace("my comment", "my\u0001comment"));
        final var unprintable = run("", "-V", "-p", pub.toString(), "-m", data.toString());
        assertEquals(1, unprintable.code());
        assertEquals("Signature file contains unprintable characters\n", unprintable.err());

        Files.writeString(sig, sigText);
        Files.writeString(data, "changed");
        final var changed = run("", "-V", "-p", pub.toString(), "-m", data.toString());
        assertEquals(1, changed.code());
        assertEquals("Signature verification failed\n", changed.err());
    }

    @Test
    void convertPrintsSshLineThatVerifies() throws Exception {
        final var sk = key("k.key", "").toString();
        final var pub = dir.resolve("k.key.pub");
        key("other.key", "");
        final var data = file("a.txt", "data").toString();
        run("", "-S", "-s", sk, "-m", data);

        final var res = run("", "-C", "-p", pub.toString());
        assertEquals(0, res.code());
        assertTrue(res.out().matches("ssh-ed25519 [A-Za-z0-9+/]+=* minisign key " + keyId(pub) + "\n"), res.out());

        final var otherLine = run("", "-C", "-p", dir.resolve("other.key.pub").toString()).out();
        final var ssh = file("keys.ssh", res.out() + otherLine);
        assertEquals(0, run("", "-V", "-p", ssh.toString(), "-m", data).code());
    }

    @Test
    void paramsParseChainsAndValues() throws Exception {
        final var chain = Params.parse(List.of("-qVm", "a", "b", "-l"));
        assertTrue(chain.quiet() && chain.verify() && chain.legacy());
        assertEquals(List.of(Path.of("a"), Path.of("b")), chain.input());

        final var notLast = assertThrows(CommandLineParseException.class, () -> Params.parse(List.of("-tq", "x")));
        assertEquals("Parameter \"t\" requires an argument and must be placed at the end of a parameter chain.",
                     notLast.getMessage());

        final var dashValue = assertThrows(CommandLineParseException.class, () -> Params.parse(List.of("-c", "-x")));
        assertEquals("Parameter \"c\" requires an argument, found new parameter \"-x\".", dashValue.getMessage());

        final var noInput = assertThrows(CommandLineParseException.class, () -> Params.parse(List.of("-m", "-q")));
        assertEquals("Parameter \"m\" requires one or more arguments, found new parameter \"-q\".", noInput.getMessage());
    }
}
