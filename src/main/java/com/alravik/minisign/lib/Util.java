/*
 * Collects helpers shared by the key and signature classes. These cover the two-byte algorithm
 * codes, the mapping from stored KDF limits to scrypt parameters, array wiping and a
 * printable-text check. They also pack fixed-width integers in both byte orders and handle file
 * moves and permissions, falling back without error where atomic moves or POSIX permissions are
 * unavailable.
 */
package com.alravik.minisign.lib;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashSet;

import org.bouncycastle.crypto.generators.SCrypt;
import org.jspecify.annotations.Nullable;

final class Util {
    /**
     * Two-byte codes stored little-endian in records. SecretKey requires ALGORITHM_Ed for keys and
     * ALGORITHM_B2 for checksums, ALGORITHM_Sc is the scrypt KDF, and ALGORITHM_BLANK (zero) marks
     * a key with no KDF.
     */
    public static final short ALGORITHM_Ed = 0x6445;
    public static final short ALGORITHM_ED = 0x4445;
    public static final short ALGORITHM_B2 = 0x3242;
    public static final short ALGORITHM_Sc = 0x6353;
    public static final short ALGORITHM_BLANK = 0;

    private Util() {
    }

    static byte[] scryptKey(long kdfOpsLimit, long kdfMemLimit, byte[] kdfSalt, byte[] password, int size) {
        final int n;
        final int p;
        final int r = 8;
        // Raises ops to at least 32768. With the values encrypt sets, ops = 524288 equals 16777216
        // / 32, so the else branch runs: n = 16777216 / 8 / 128 = 16384 and p = min(0x3fffffff,
        // 524288 / 4 / 16384) / 8 = 8 / 8 = 1.
        final var ops = Math.max(32768, kdfOpsLimit);
        // When the memory limit allows more than the ops budget, n comes from ops alone with p =
        // 1; for example, ops 32768 with a memory limit of 16777216 gives n = 32768 / 8 / 4 =
        // 1024.
        if (ops < kdfMemLimit / 32) {
            n = Math.toIntExact(ops / r / 4);
            p = 1;
        } else {
            // A kdfMemLimit below 1024 makes n zero, and the division on the next line then throws
            // ArithmeticException; toIntExact also throws it if n or p exceed the int range.
            n = Math.toIntExact(kdfMemLimit / r / 128);
            p = Math.toIntExact(Math.min(0x3fffffff, ops / 4 / n) / r);
        }
        return SCrypt.generate(password, kdfSalt, n, r, p, size);
    }

    static void secureZero(byte @Nullable [] arr) {
        if (arr != null) {
            Arrays.fill(arr, (byte) 0);
            // Only the last byte is checked, and a failure is reported on standard error rather
            // than thrown.
            if (arr.length > 0 && arr[arr.length - 1] != 0) {
                System.err.println("Zeroing failed");
            }
        }
    }

    static boolean isPrintable(String str) {
        final var arr = str.toCharArray();
        for (final var c : arr) {
            // Rejects C0 controls 0x00-0x1f except tab, DEL 0x7f and C1 controls 0x80-0x9f. For
            // example, "a", tab, "b" passes, while "a", newline, "b" fails. It checks UTF-16 code
            // units, so every higher character passes.
            if (c != '\t' && (c <= 0x1f || (c >= 0x7f && c <= 0x9f))) {
                return false;
            }
        }
        return true;
    }

    static int readIntBe(byte[] buf, int offset) {
        // Most significant byte first: bytes 01 02 03 04 read as 0x01020304. The 0xff masks stop
        // negative bytes from sign-extending. There is no bounds check, so offset + 3 must lie
        // inside buf.
        return ((buf[offset + 0] & 0xff) << 24) |
               ((buf[offset + 1] & 0xff) << 16) |
               ((buf[offset + 2] & 0xff) <<  8) |
               ((buf[offset + 3] & 0xff));
    }

    static void writeIntBe(byte[] buf, int offset, int data) {
        buf[offset + 0] = (byte)((data >>> 24) & 0xff);
        buf[offset + 1] = (byte)((data >>> 16) & 0xff);
        buf[offset + 2] = (byte)((data >>>  8) & 0xff);
        buf[offset + 3] = (byte)((data       ) & 0xff);
    }

    static short readShortLe(byte[] buf, int offset) {
        // Least significant byte first: bytes 34 12 read as 0x1234. The cast keeps 16 bits, so
        // values of 0x8000 or more come back negative.
        return (short)(
                ((buf[offset + 0] & 0xff)) |
                ((buf[offset + 1] & 0xff) << 8));
    }

    static void writeShortLe(byte[] buf, int offset, short data) {
        buf[offset + 0] = (byte)((data     ) & 0xff);
        buf[offset + 1] = (byte)((data >>> 8) & 0xff);
    }

    static long readLongLe(byte[] buf, int offset) {
        // The 0xffL masks make each shift happen in long arithmetic. With int operands, shifts of
        // 32 or more would wrap, because Java uses only the low five bits of an int shift count.
        return
                (((buf[offset + 0] & 0xffL)      ) |
                 ((buf[offset + 1] & 0xffL) << 8 ) |
                 ((buf[offset + 2] & 0xffL) << 16) |
                 ((buf[offset + 3] & 0xffL) << 24) |
                 ((buf[offset + 4] & 0xffL) << 32) |
                 ((buf[offset + 5] & 0xffL) << 40) |
                 ((buf[offset + 6] & 0xffL) << 48) |
                 ((buf[offset + 7] & 0xffL) << 56));
    }

    static void writeLongLe(byte[] buf, int offset, long data) {
        buf[offset + 0] = (byte)((data       ) & 0xff);
        buf[offset + 1] = (byte)((data >>>  8) & 0xff);
        buf[offset + 2] = (byte)((data >>> 16) & 0xff);
        buf[offset + 3] = (byte)((data >>> 24) & 0xff);
        buf[offset + 4] = (byte)((data >>> 32) & 0xff);
        buf[offset + 5] = (byte)((data >>> 40) & 0xff);
        buf[offset + 6] = (byte)((data >>> 48) & 0xff);
        buf[offset + 7] = (byte)((data >>> 56) & 0xff);
    }

    static void moveFileAtomicSafe(Path from, Path to) throws IOException {
        var parent = to.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try {
            // ATOMIC_MOVE throws AtomicMoveNotSupportedException when the move cannot be done
            // atomically, for example across file stores; the retry then does a plain replacing
            // move.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void setPosixPermissions(Path file, PosixFilePermission...perms) throws IOException {
        try {
            // Missing POSIX support is ignored, and the file keeps whatever permissions the
            // platform gave it.
            Files.setPosixFilePermissions(file, new HashSet<>(Arrays.asList(perms)));
        } catch (UnsupportedOperationException ignored) {
            //File system without POSIX permission support
        }
    }

    static Path createTempFileWithPosixPermissions(String prefix, String suffix, PosixFilePermission...perms)
    throws IOException {
        try {
            // Without POSIX support, a temp file is still created, but with the platform's default
            // permissions.
            return Files.createTempFile(prefix, suffix, PosixFilePermissions.asFileAttribute(new HashSet<>(Arrays.asList(perms))));
        } catch (UnsupportedOperationException ignored) {
            //File system without POSIX permission support
            return Files.createTempFile(prefix, suffix);
        }
    }
}
