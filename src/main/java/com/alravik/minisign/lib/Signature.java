/*
 * Reads and writes a detached signature in a four-line text form. The lines are an untrusted
 * comment, Base64 of a 74-byte block holding the algorithm code, key id and 64-byte signature, a
 * trusted comment, and Base64 of a 64-byte global signature. decode parses and checks the lines in
 * this order, and encode writes them back in the same order, adding the two labels that decode
 * strips.
 */
package com.alravik.minisign.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import static com.alravik.minisign.lib.Util.*;

public final class Signature {
    private String untrustedComment;
    /**
     * Fixed at construction; only the untrusted comment can change afterwards.
     */
    final short signatureAlgorithm;
    final long keyId;
    final byte[] signature;
    final String trustedComment;
    final byte[] globalSignature;

    public static Signature decode(BufferedReader contents) throws IOException, MinisignException {
        var untrustedComment = contents.readLine();
        // A missing first line is the only case rejected before decoding; missing later lines
        // become empty strings, decode to zero bytes and fail the length checks.
        if (untrustedComment == null) {
            throw new MinisignException("Invalid encoding");
        }
        // encode writes the label itself, so only the text after it is kept.
        if (untrustedComment.startsWith("untrusted comment: ")) {
            untrustedComment = untrustedComment.substring("untrusted comment: ".length());
        }
        var b64 = Base64.getDecoder();
        var sigBin = b64.decode(Objects.requireNonNullElse(contents.readLine(), ""));
        // 2 algorithm bytes + 8 key-id bytes + 64 signature bytes = 74.
        if (sigBin.length != 2 + 8 + 64) {
            throw new MinisignException("Invalid encoding");
        }

        var trustedCommentLine = Objects.requireNonNullElse(contents.readLine(), "");
        // Unlike the untrusted label, this label is required.
        if (!trustedCommentLine.startsWith("trusted comment: ")) {
            throw new MinisignException("Invalid encoding");
        }
        var trustedCommentRaw = trustedCommentLine.substring("trusted comment: ".length());
        // Tabs are allowed, but any other control character in the trusted comment makes decode
        // fail.
        if (!isPrintable(trustedCommentRaw)) {
            throw new MinisignException("Unprintable characters");
        }
        var globalSignature = b64.decode(Objects.requireNonNullElse(contents.readLine(), ""));
        if (globalSignature.length != 64) {
            throw new MinisignException("Invalid encoding");
        }
        return new Signature(untrustedComment,
                             readShortLe(sigBin, 0),
                             readLongLe(sigBin, 2),
                             Arrays.copyOfRange(sigBin, 2 + 8, 2 + 8 + 64),
                             trustedCommentRaw,
                             globalSignature);
    }

    public static Signature fromFile(Path file) throws IOException, MinisignException {
        try(var f = Files.newBufferedReader(file)) {
            return decode(f);
        }
    }

    Signature(
            String untrustedComment,
            short signatureAlgorithm,
            long keyId,
            byte[] signature,
            String trustedComment,
            byte[] globalSignature) {
        this.untrustedComment = untrustedComment;
        this.signatureAlgorithm = signatureAlgorithm;
        this.keyId = keyId;
        this.signature = signature;
        this.trustedComment = trustedComment;
        this.globalSignature = globalSignature;
    }

    public String getUntrustedComment() {
        return untrustedComment;
    }

    public void setUntrustedComment(String untrustedComment) {
        Objects.requireNonNull(untrustedComment);
        this.untrustedComment = untrustedComment;
    }

    public long getKeyId() {
        return keyId;
    }

    public String getTrustedComment() {
        return trustedComment;
    }

    public Algorithm algorithm() throws MinisignException {
        return Algorithm.of(signatureAlgorithm);
    }

    public void encode(Writer output) throws IOException {
        // The label is always added, so decoding and then encoding a file keeps a single label
        // even when the source line had one.
        output.write("untrusted comment: ");
        output.write(untrustedComment);
        output.write('\n');

        var sigBin = new byte[2 + 8 + 64];
        writeShortLe(sigBin, 0, signatureAlgorithm);
        writeLongLe(sigBin, 2, keyId);
        System.arraycopy(signature, 0, sigBin, 2 + 8, 64);

        var b64 = Base64.getEncoder();
        output.write(b64.encodeToString(sigBin));
        output.write('\n');
        output.write("trusted comment: ");
        output.write(trustedComment);
        output.write('\n');
        output.write(b64.encodeToString(globalSignature));
        output.write('\n');
        output.flush();
    }

    /**
     * Creates missing parent directories, then writes straight to the target and replaces any
     * existing content, with no temporary file.
     */
    public void toFile(Path file) throws IOException {
        var parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try(var f = Files.newBufferedWriter(file)) {
            encode(f);
        }
    }
}
