/*
 * Command-line entry point that parses arguments with Params and runs one mode per call: help,
 * version, key generation, public key recreation, password change, signing, or else public key
 * conversion and verification. Secret keys are loaded and decrypted once through a shared helper,
 * and key paths fall back to environment-based defaults and to sibling files with a suffix.
 * Prompts for overwrite and for passwords share one lazily created Scanner over the injected
 * stdin. Without a usable terminal, passwords are read as visible lines.
 */
package com.alravik.minisign;

import com.alravik.minisign.lib.MinisignException;
import com.alravik.minisign.lib.PublicKey;
import com.alravik.minisign.lib.SecretKey;
import com.alravik.minisign.lib.Signature;

import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public final class Main {
    /**
     * Created on the first prompt that reads stdin and reused afterwards, so input buffered by one
     * read is still available to the next prompt.
     */
    private @Nullable Scanner scan;
    private final InputStream stdin;
    private final PrintStream stdout;
    private final PrintStream stderr;

    /**
     * When false, terminal() returns null and every password is read as a plain line from stdin;
     * main passes true.
     */
    private final boolean supportTTY;

    @VisibleForTesting
    public Main(InputStream stdin, PrintStream stdout, PrintStream stderr, boolean supportTTY) {
        this.stdin = stdin;
        this.stdout = stdout;
        this.stderr = stderr;
        this.supportTTY = supportTTY;
    }

    /**
     * Turns run's result into the process exit status; a MinisignException prints a one-line
     * error, while any other exception prints a stack trace, and both exit with 1.
     */
    public static void main(String[] args) {
        try {
            System.exit(new Main(System.in, System.out, System.err, true).run(args));
        } catch (MinisignException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Unexpected error!");
            e.printStackTrace();
            System.exit(1);
        }
    }

    @TestOnly
    public int run(String[] args) throws IOException, MinisignException {
        final Params params;
        try {
            params = Params.parse(Arrays.asList(args));
        } catch (CommandLineParseException e) {
            stderr.println(e.getMessage());
            return usage();
        }

        if (params.help()) {
            return usage();
        }

        if (params.version()) {
            stdout.println("minisign4j 0.1.0");
            return 0;
        }

        final var quiet = params.quiet();

        // Only verify uses this value: null in legacy mode, otherwise true.
        final var prehash = params.legacy() ? null : true;

        final var pkB64 = params.publicKey();
        final var pkPathArg = params.publicKeyPath();
        final var skPathArg = params.secretKeyPath();
        final var inputPath = params.input();
        final var outputPath = params.output();
        final var signMode = params.sign();
        final var generateMode = params.generate();
        final var recreateMode = params.recreate();
        final var changePasswordMode = params.changePassword();

        // Resolved in every mode, including verify where it is unused; it is null when no
        // environment variable yields a location.
        final @Nullable Path skPath = skPathArg != null ? skPathArg : getDefaultSecretKeyPath();

        if (generateMode) {
            if (skPath == null) {
                stderr.println("Error: Secret key path (-s) is required for key generation");
                return usage();
            }
            // The default public key path appends .pub to the secret key's file name in the same
            // directory, e.g. keys/minisign.key gives keys/minisign.key.pub.
            final Path pkPath = pkPathArg != null ? pkPathArg : siblingWithSuffix(skPath, ".pub");

            final var skExists = Files.exists(skPath);
            final var pkExists = Files.exists(pkPath);

            // If either file exists, the user sees one prompt, and declining returns 1 before
            // anything is written.
            if (skExists || pkExists) {
                if (skExists && pkExists) {
                    stderr.println("Warning: Both key files already exist:");
                    stderr.println("  " + skPath);
                    stderr.println("  " + pkPath);
                } else if (skExists) {
                    stderr.println("Warning: Secret key file already exists: " + skPath);
                } else {
                    stderr.println("Warning: Public key file already exists: " + pkPath);
                }

                if (!promptOverwrite()) {
                    return 1;
                }
            }

            // An empty password makes getPassword return null, so the new secret key is written
            // unencrypted.
            generate(skPath, pkPath, getPassword("Enter password (leave empty for unencrypted key): "));

            if (!quiet) {
                stdout.println("Secret key written to " + skPath);
                stdout.println("Public key written to " + pkPath);
            }
            return 0;
        }
        if (recreateMode) {
            if (skPath == null) {
                stderr.println("Error: Secret key path (-s) is required for recreating public key");
                return usage();
            }
            final Path pkPath = pkPathArg != null ? pkPathArg : siblingWithSuffix(skPath, ".pub");

            final var pkExists = Files.exists(pkPath);

            if (pkExists) {
                stderr.println("Warning: Public key file already exists: " + pkPath);
                if (!promptOverwrite()) {
                    return 1;
                }
            }

            final var sk = loadAndDecryptSkFromFile(skPath, "Password: ");

            // The public key is derived from the decrypted secret key, so recreating it needs the
            // correct password for an encrypted key.
            sk.getPublicKey().toFile(pkPath);

            if (!quiet) {
                stdout.println("Public key recreated and written to " + pkPath);
            }
            return 0;
        }
        if (changePasswordMode) {
            if (skPath == null) {
                stderr.println("Error: Secret key path (-s) is required for changing password");
                return usage();
            }
            changePassword(skPath);

            if (!quiet) {
                stdout.println("Password changed for " + skPath);
            }
            return 0;
        }

        if (signMode) {
            // A missing or empty input list falls back to the usage text.
            if (inputPath == null || inputPath.isEmpty()) {
                return usage();
            }
            if (skPath == null) {
                stderr.println("Error: Secret key path is required for signing");
                return usage();
            }
            // A single -o path with several inputs would make each signature overwrite the
            // previous one, so that combination is rejected.
            if (outputPath != null && inputPath.size() > 1) {
                stderr.println("Error: Cannot use -o with multiple input files");
                return usage();
            }
            // The key is decrypted once before the loop, so one password prompt covers every input
            // file.
            final var sk = loadAndDecryptSkFromFile(skPath, "Password: ");

            final var tcParam = params.trustedComment();
            // The default uses whole seconds since the epoch, e.g. 1234567 ms gives
            // "timestamp:1234".
            final var trustedComment = tcParam != null
                               ? tcParam
                               : "timestamp:" + (System.currentTimeMillis() / 1000);

            final var ucParam = params.untrustedComment();
            final var untrustedComment = ucParam != null
                                    ? ucParam
                                    : "signature from minisign4j secret key";

            for (final var filePath : inputPath) {
                final Path sigPath = outputPath != null
                                     ? outputPath
                                     : siblingWithSuffix(filePath, ".minisig");

                final Signature sig = sk.signFile(filePath, trustedComment);
                // The untrusted comment is set after signFile returns and is not passed into the
                // signing call, unlike the trusted comment.
                sig.setUntrustedComment(untrustedComment);
                sig.toFile(sigPath);

                if (!quiet) {
                    stdout.println("Signature written to " + sigPath);
                }
            }
            return 0;
        }

        // A Base64 key given directly is used before a key file; fromFile returns an array, so a
        // file can supply several keys, and verify tries each of them.
        final PublicKey[] pks;
        try {
            if (pkB64 != null) {
                pks = new PublicKey[] {PublicKey.decodeFromBase64(pkB64)};
            } else if (pkPathArg != null) {
                pks = PublicKey.fromFile(pkPathArg);
            } else {
                return usage();
            }
        } catch (MinisignException e) {
            stderr.println("Error: Could not decode public key: " + e.getMessage());
            return 1;
        }
        if (params.convert()) {
            // Conversion uses only the first key, even when the file holds several.
            final var sshKey = pks[0].encodeToSsh();
            stdout.println(sshKey);
            return 0;
        }

        if (inputPath == null || inputPath.isEmpty()) {
            return usage();
        }
        // Verification checks only the first input; any further inputs are ignored.
        final var verifyInputPath = inputPath.getFirst();

        // In verify mode, -o names the signature file to read, not a file to write.
        final var sigPath = outputPath != null ? outputPath : siblingWithSuffix(verifyInputPath, ".minisig");

        final Signature sig;
        try {
            sig = Signature.fromFile(sigPath);
        } catch (MinisignException e) {
            // A failed read is classified by comparing the exception message with the shared code
            // string.
            if (ExceptionCodes.UNPRINTABLE_CHARACTERS.equals(e.getMessage())) {
                stderr.println("Signature file contains unprintable characters");
            } else {
                stderr.println("Error reading signature file: " + e.getMessage());
            }
            return 1;
        }

        try {
            verify(pks, verifyInputPath, sig, prehash);
            if (!quiet) {
                stdout.println("Signature and comment signature verified");
                stdout.println("Trusted comment: " + sig.getTrustedComment());
            }
            return 0;
        } catch (MinisignException e) {
            // With quiet set, failure details are suppressed and only the exit status 1 reports
            // the failure.
            if (!quiet) {
                if (ExceptionCodes.KEY_ID_MISMATCH.equals(e.getMessage())) {
                    stderr.println("Signature verification failed: key ID mismatch");
                    // Key IDs print as 16 zero-padded uppercase hex digits, e.g. 0x1A becomes
                    // 000000000000001A.
                    stderr.printf("Signature key ID: %016X\n", sig.getKeyId());
                    if (pks.length == 1) {
                        // With one key, its indented ID follows on the same line; with several,
                        // each ID is printed on its own line below the header.
                        stderr.print("Public key ID: ");
                    } else {
                        stderr.println("Public key IDs:");
                    }
                    for (final var pk : pks) {
                        stderr.printf("  %016X\n", pk.getKeyId());
                    }
                } else {
                    stderr.println("Signature verification failed");
                }
            }
        }

        return 1;
    }

    /**
     * Tries the keys from last to first and returns on the first one that verifies. Failures from
     * each key are swallowed, but an IOException escapes at once. If every key fails,
     * KEY_ID_MISMATCH is thrown when at least one key reported it, otherwise the generic failure,
     * e.g. keys [A, B] where B mismatches and A fails the signature check gives KEY_ID_MISMATCH.
     */
    private static void verify(PublicKey[] pks, Path path, Signature sig, @Nullable Boolean prehash) throws IOException, MinisignException {
        boolean hadKeyIdMismatch = false;
        for (int i = pks.length - 1; i >= 0; i--) {
            try {
                pks[i].verifyFile(path, sig, prehash);
                return;
            } catch (MinisignException e) {
                if (ExceptionCodes.KEY_ID_MISMATCH.equals(e.getMessage())) {
                    hadKeyIdMismatch = true;
                }
            }
        }

        if (hadKeyIdMismatch) {
            throw new MinisignException(ExceptionCodes.KEY_ID_MISMATCH);
        }
        throw new MinisignException(ExceptionCodes.SIGNATURE_VERIFICATION_FAILED);
    }

    /**
     * Rewrites the key file in place. An empty new password skips both confirmation and
     * encryption. Mismatched passwords throw before anything is written. The method returns 0
     * whenever it does not throw.
     */
    private int changePassword(Path skPath) throws IOException, MinisignException {
        final var sk = loadAndDecryptSkFromFile(skPath, "Current password: ");

        final var newPassword = getPassword("New password (empty for unencrypted): ");
        if (newPassword != null) {
            final var confirmPassword = getPassword("Confirm new password: ");
            // An empty confirmation yields null, which never equals a non-null new password, so it
            // counts as a mismatch.
            if (!Arrays.equals(newPassword, confirmPassword)) {
                throw new MinisignException("Passwords don't match");
            }

            sk.encrypt(newPassword);
        }

        sk.toFile(skPath);
        return 0;
    }

    /**
     * Prompts only when the stored key is encrypted; decryption failures get the same "Could not
     * decode secret key" prefix as load failures.
     */
    private SecretKey loadAndDecryptSkFromFile(Path skPath, String passwordPrompt) throws IOException, MinisignException {
        final var sk = getSk(skPath);

        if (sk.encrypted()) {
            final var pw = getPasswordRequired(passwordPrompt);
            try {
                sk.decrypt(pw);
            } catch (MinisignException e) {
                throw new MinisignException("Could not decode secret key: " + e.getMessage(), e);
            }
        }
        return sk;
    }

    private SecretKey getSk(Path skPath) throws MinisignException, IOException {
        try {
            return SecretKey.fromFile(skPath);
        } catch (MinisignException e) {
            throw new MinisignException("Could not decode secret key: " + e.getMessage(), e);
        }
    }

    /**
     * The prompt goes to stderr, keeping stdout for results. Only "y" or "Y", after trimming,
     * accepts; an empty line or anything else declines. If stdin is already exhausted, nextLine
     * throws NoSuchElementException, which main reports as an unexpected error.
     */
    private boolean promptOverwrite() {
        stderr.print("Overwrite? (y/N): ");
        stderr.flush();

        if (scan == null) {
            scan = new Scanner(stdin, StandardCharsets.UTF_8);
        }

        final var response = scan.nextLine().trim();
        if (!"y".equals(response) && !"Y".equals(response)) {
            stderr.println("Aborted.");
            return false;
        }
        return true;
    }

    /**
     * An empty entry counts as missing and aborts the operation with a MinisignException.
     */
    private byte[] getPasswordRequired(String prefix) throws MinisignException {
        final var pass = getPassword(prefix);
        if (pass == null) {
            stderr.println("A password is required.");
            throw new MinisignException("A password is required.");
        }
        return pass;
    }

    /**
     * Returns null for an empty entry and, on the terminal path, also when readPassword returns
     * null at end of input. Console input arrives as chars and is converted to UTF-8 bytes through
     * a String.
     */
    private byte @Nullable[] getPassword(String prefix) {
        final var term = terminal();
        if (term != null) {
            final var pw = term.readPassword(prefix);
            return pw != null ? pw.length > 0
                                ? new String(pw).getBytes(StandardCharsets.UTF_8)
                                : null
                              : null;
        }

        if (scan == null) {
            scan = new Scanner(stdin, StandardCharsets.UTF_8);
        }
        // Flushing stderr first makes earlier warnings appear before the prompt, which is written
        // to stdout.
        stderr.flush();
        stdout.println("Not connected to a terminal, password input will not be hidden!");
        stdout.print(prefix);
        stdout.flush();

        final var ln = scan.nextLine();
        return ln.isEmpty() ? null
                            : ln.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Appends the suffix to the file name and keeps the directory; a bare name such as a.txt has
     * no parent and gives a.txt.minisig relative to the working directory.
     */
    private static Path siblingWithSuffix(Path file, String suffix) {
        final var parent = file.getParent();
        if (parent == null) {
            return Paths.get(file.getFileName().toString() + suffix);
        }
        return parent.resolve(file.getFileName().toString() + suffix);
    }

    /**
     * The public key is taken before encryption. The secret key is written first, so if that write
     * fails, no public key file is created.
     */
    private static void generate(Path skPath, Path pkPath, byte @Nullable [] password) throws IOException, MinisignException {
        final var sk = SecretKey.generate();
        final var pk = sk.getPublicKey();

        if (password != null) {
            sk.encrypt(password);
        }

        sk.toFile(skPath);
        pk.toFile(pkPath);
    }

    // Lookup order: $MINISIGN_CONFIG_DIR/minisign.key, then an existing
    // $HOME/.minisign/minisign.key, then minisign.key in the platform's app data directory.
    private static @Nullable Path getDefaultSecretKeyPath() {
        final var cfgDir = System.getenv("MINISIGN_CONFIG_DIR");
        if (cfgDir != null) {
            // Returned without checking whether the file exists, unlike the HOME candidate, so a
            // set MINISIGN_CONFIG_DIR always takes precedence.
            return Paths.get(cfgDir, "minisign.key");
        }

        final var homeDir = System.getenv("HOME");
        if (homeDir != null) {
            final var path = Paths.get(homeDir, ".minisign", "minisign.key");
            if (Files.exists(path)) {
                return path;
            }
        }

        final var appData = getAppDataDir("minisign");
        if (appData != null) {
            // Returned without an existence check.
            return appData.resolve("minisign.key");
        }

        return null;
    }

    private static @Nullable Path getAppDataDir(String appName) {
        // Root-locale lowercasing keeps the substring checks independent of the default locale's
        // case rules.
        final var os = System.getProperty("os.name").toLowerCase(Locale.ROOT);

        if (os.contains("win")) {
            // Windows
            final var appData = System.getenv("APPDATA");
            if (appData != null) {
                return Paths.get(appData, appName);
            }
        } else if (os.contains("mac")) {
            // macOS
            final var home = System.getenv("HOME");
            if (home != null) {
                return Paths.get(home, "Library", "Application Support", appName);
            }
        } else {
            // Linux/Unix
            final var xdgDataHome = System.getenv("XDG_DATA_HOME");
            if (xdgDataHome != null) {
                return Paths.get(xdgDataHome, appName);
            }
            final var home = System.getenv("HOME");
            if (home != null) {
                return Paths.get(home, ".local", "share", appName);
            }
        }

        // Reached when the platform's environment variable, or HOME, is unset.
        return null;
    }

    /**
     * Always returns 1, so callers can write return usage() directly.
     */
    private int usage() {
        stderr.println("Usage:");
        Params.printHelp(stderr);
        stderr.flush();
        return 1;
    }

    /**
     * From Java 22, System.console() can return a Console even when not attached to a terminal, so
     * isTerminal is checked. The call is made reflectively so the code also runs on earlier
     * releases. A reflection failure there is raised as a LinkageError.
     */
    private @Nullable Console terminal() {
        if (!supportTTY) {
            return null;
        }
        final var systemConsole = System.console();
        if (Runtime.version().feature() >= 22 && systemConsole != null) {
            try {
                if (!(boolean) Console.class.getMethod("isTerminal").invoke(systemConsole)) {
                    return null;
                }
                return systemConsole;
            } catch (ReflectiveOperationException e) {
                throw new LinkageError(e.getMessage(), e);
            }
        } else {
            return systemConsole;
        }
    }
}
