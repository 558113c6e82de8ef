/*
 * Turns a list of command-line arguments into an immutable Params record. parse walks the
 * arguments with one shared ListIterator. Long options are mapped by their full text and
 * short-option chains letter by letter, both through Parameter.decode. parseParameter then sets
 * the matching field on a mutable ParamsBuilder, which becomes the record at the end. Options that
 * take values pull them from the same iterator, so the outer loop resumes after whatever they
 * consumed. Unknown options, stray arguments and missing values end parsing with a
 * CommandLineParseException.
 */
package com.alravik.minisign;

import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import lombok.val;
import org.jspecify.annotations.Nullable;

/**
 * Each boolean is true only if its flag appeared, and each nullable component stays null when its
 * option was absent. Combinations of options are not checked here.
 */
record Params(
        boolean help,
        boolean version,
        @Nullable
        Path publicKeyPath,
        @Nullable
        String publicKey,
        @Nullable
        Path secretKeyPath,

        boolean legacy,

        @Nullable
        List<Path> input,
        @Nullable
        Path output,

        boolean quiet,
        boolean verify,
        boolean sign,
        boolean generate,
        boolean recreate,
        boolean changePassword,
        boolean convert,


        @Nullable
        String trustedComment,
        @Nullable
        String untrustedComment) {

    public static Params parse(List<String> elements) throws CommandLineParseException {
        val b = builder();
        val iter = elements.listIterator();
        while (iter.hasNext()) {
            val element = iter.next();
            // Tested before the single-dash case because every long option also starts with "-".
            // The whole element, dashes included, must match Parameter.decode(String).
            if (element.startsWith("--")) {
                parseParameter(element, Parameter.decode(element), iter, b);
                continue;
            }
            if (element.startsWith("-")) {
                parseMultiParameter(element, iter, b);
                continue;
            }
            // Reached for any element without a leading dash that no option consumed, e.g. "extra"
            // in "-o out.sig extra".
            throw new CommandLineParseException("Dangling argument \"" + element + "\".");
        }
        return b.build();
    }

    /**
     * The text is written by hand, not derived from Parameter. Adding or renaming an option means
     * updating this text, both decode switches and parseParameter together.
     */
    public static void printHelp(PrintStream ps) {
        ps.print("-h, --help                       Display this help and exit\n" +
                 "-v, --version                    Display version and exit\n" +
                 "-p, --publickey-path <PATH>      Public key path to a file\n" +
                 "-P, --publickey <STRING>         Public key, as a BASE64-encoded string\n" +
                 "-s, --secretkey-path <PATH>      Secret key path to a file\n" +
                 "-l, --legacy                     Accept legacy signatures\n" +
                 "-m, --input <PATH>...            Input file(s)\n" +
                 "-o, --output <PATH>              Output file (signature)\n" +
                 "-q, --quiet                      Quiet mode\n" +
                 "-V, --verify                     Verify\n" +
                 "-S, --sign                       Sign\n" +
                 "-G, --generate                   Generate a new key pair\n" +
                 "-R, --recreate                   Recreate public key from secret key\n" +
                 "-K, --change-password            Change secret key password\n" +
                 "-C, --convert                    Convert the given public key to SSH format\n" +
                 "-t, --trusted-comment <STRING>   Trusted comment\n" +
                 "-c, --untrusted-comment <STRING> Untrusted comment\n"
        );
    }

    /**
     * Index 0 is the dash and is skipped. For "-qVm a.txt", q and V only set flags, and m, being
     * last, consumes a.txt. In "-mq a.txt" the m gets a null iterator and fails with the
     * end-of-chain error.
     */
    private static void parseMultiParameter(String param, ListIterator<String> iter, ParamsBuilder b) throws CommandLineParseException {
        val chars = param.toCharArray();
        for (var i = 1; i < chars.length; i++) {
            val c = chars[i];
            val p = Parameter.decode(c);
            // Only the last flag of a chain may consume following arguments
            val itr = i == chars.length - 1 ? iter : null;
            // The bare letter without its dash, e.g. "m", is what error messages show.
            parseParameter(Character.toString(c), p, itr, b);
        }
    }

    /**
     * iter is null for letters inside a short chain. Flag-only options ignore it, while
     * value-taking options throw when it is null. Every case assigns rather than merges, so the
     * last occurrence of a repeated option wins, including a repeated -m list.
     */
    private static void parseParameter(String pfx, Parameter parameter, @Nullable ListIterator<String> iter, ParamsBuilder b) throws CommandLineParseException {
        switch (parameter) {
            case Help -> b.help = true;
            case Version -> b.version = true;
            case PublicKeyPath -> b.publicKeyPath = nextParamPath(pfx, iter);
            case PublicKey -> b.publicKey = nextParamString(pfx, iter);
            case SecretKeyPath -> b.secretKeyPath = nextParamPath(pfx, iter);
            case Legacy -> b.legacy = true;
            case Input -> b.input = nextParamPathArray(pfx, iter);
            case Output -> b.output = nextParamPath(pfx, iter);
            case Quiet -> b.quiet = true;
            case Verify -> b.verify = true;
            case Sign -> b.sign = true;
            case Generate -> b.generate = true;
            case Recreate -> b.recreate = true;
            case ChangePassword -> b.changePassword = true;
            case Convert -> b.convert = true;
            case TrustedComment -> b.trustedComment = nextParamString(pfx, iter);
            case UntrustedComment -> b.untrustedComment = nextParamString(pfx, iter);
        }
    }

    /**
     * Values are read until the list ends or an element starting with "-" appears. That element is
     * stepped back over with previous(), so the parse loop reads it next as an option instead of
     * losing it. For ["-m", "a", "b", "-V"] the result is [a, b] and -V still sets verify. A path
     * beginning with "-" cannot be given.
     */
    private static List<Path> nextParamPathArray(String prefix, @Nullable ListIterator<String> iter) throws CommandLineParseException {
        if (iter == null) {
            throw new CommandLineParseException("Parameter \"" + prefix + "\" requires one or more arguments and must be placed at the end of a parameter chain.");
        }
        if (!iter.hasNext()) {
            throw new CommandLineParseException("Parameter \"" + prefix + "\" requires one or more arguments.");
        }
        val res = new ArrayList<Path>(1);
        // Set only for definite assignment. The hasNext check above guarantees at least one pass,
        // so the message below sees a real element.
        var item = "";
        while (iter.hasNext()) {
            item = iter.next();
            if (item.startsWith("-")) {
                iter.previous();
                break;
            }
            res.add(getPathSafe(item));
        }
        // Happens only when the first element after the option starts with "-".
        if (res.isEmpty()) {
            throw new CommandLineParseException("Parameter \"" + prefix + "\" requires one or more arguments, found new parameter \"" + item + "\".");
        }
        return res;
    }

    private static Path nextParamPath(String prefix, @Nullable Iterator<String> iter) throws CommandLineParseException {
        String value = nextParamString(prefix, iter);
        return getPathSafe(value);
    }

    /**
     * Wraps the unchecked InvalidPathException in the parser's checked exception, keeping the
     * original as the cause. The path is not checked for existence.
     */
    private static Path getPathSafe(String value) throws CommandLineParseException {
        try {
            return Paths.get(value);
        } catch (InvalidPathException e) {
            throw new CommandLineParseException("Could not parse \"" + value + "\" as filesystem path!", e);
        }
    }

    /**
     * Checks run in order: no iterator (an option inside a short chain), then no further element,
     * then an element that looks like an option. That last element has already been consumed, but
     * parsing stops with the exception anyway, so values beginning with "-" cannot be passed.
     */
    private static String nextParamString(String prefix, @Nullable Iterator<String> iter) throws CommandLineParseException {
        if (iter == null) {
            throw new CommandLineParseException("Parameter \"" + prefix + "\" requires an argument and must be placed at the end of a parameter chain.");
        }
        if (!iter.hasNext()) {
            throw new CommandLineParseException("Parameter \"" + prefix + "\" requires an argument.");
        }
        val item = iter.next();
        if (item.startsWith("-")) {
            throw new CommandLineParseException("Parameter \"" + prefix + "\" requires an argument, found new parameter \"" + item + "\".");
        }
        return item;
    }

    private static ParamsBuilder builder() {
        return new ParamsBuilder();
    }

    /**
     * Unset booleans stay false and references stay null, and build() passes them into the record
     * as they are.
     */
    private static class ParamsBuilder {
        boolean help;
        boolean version;
        @Nullable
        Path publicKeyPath;
        @Nullable
        String publicKey;
        @Nullable
        Path secretKeyPath;

        boolean legacy;

        @Nullable
        List<Path> input;
        @Nullable
        Path output;

        boolean quiet;
        boolean verify;
        boolean sign;
        boolean generate;
        boolean recreate;
        boolean changePassword;
        boolean convert;


        @Nullable
        String trustedComment;
        @Nullable
        String untrustedComment;

        /**
         * Arguments are positional and follow the record's component order. Swapping two of the
         * same type would still compile but would mis-assign them.
         */
        Params build() {
            return new Params(
                    help, version, publicKeyPath, publicKey, secretKeyPath, legacy, input,
                    output, quiet, verify, sign, generate, recreate, changePassword, convert, trustedComment,
                    untrustedComment);
        }

        @Override
        public String toString() {
            return "Params.ParamsBuilder(help=" + this.help + ", version=" + this.version + ", publicKeyPath=" +
                   this.publicKeyPath + ", publicKey=" + this.publicKey + ", secretKeyPath=" + this.secretKeyPath +
                   ", legacy=" + this.legacy + ", input=" + this.input + ", output=" + this.output + ", quiet=" +
                   this.quiet + ", verify=" + this.verify + ", sign=" + this.sign + ", generate=" + this.generate +
                   ", recreate=" + this.recreate + ", changePassword=" + this.changePassword + ", convert=" +
                   this.convert + ", trustedComment=" + this.trustedComment + ", untrustedComment=" +
                   this.untrustedComment + ")";
        }
    }

    private enum Parameter {
        Help,
        Version,
        PublicKeyPath,
        PublicKey,
        SecretKeyPath,
        Legacy,
        Input,
        Output,
        Quiet,
        Verify,
        Sign,
        Generate,
        Recreate,
        ChangePassword,
        Convert,
        TrustedComment,
        UntrustedComment;

        /**
         * Exact, case-sensitive match on the whole element, so "--Help" or "--input=a" is reported
         * as unknown.
         */
        static Parameter decode(String name) throws CommandLineParseException {
            return switch (name) {
                case "--help" -> Help;
                case "--version" -> Version;
                case "--publickey-path" -> PublicKeyPath;
                case "--publickey" -> PublicKey;
                case "--secretkey-path" -> SecretKeyPath;
                case "--legacy" -> Legacy;
                case "--input" -> Input;
                case "--output" -> Output;
                case "--quiet" -> Quiet;
                case "--verify" -> Verify;
                case "--sign" -> Sign;
                case "--generate" -> Generate;
                case "--recreate" -> Recreate;
                case "--change-password" -> ChangePassword;
                case "--convert" -> Convert;
                case "--trusted-comment" -> TrustedComment;
                case "--untrusted-comment" -> UntrustedComment;
                default -> throw new CommandLineParseException("Unknown parameter \"" + name + "\"");
            };
        }

        /**
         * Matching is case-sensitive, and several letters differ only by case: v is version but V
         * is verify, p is the key path but P the key string, s is the secret key path but S is
         * sign, c is the untrusted comment but C is convert.
         */
        static Parameter decode(char c) throws CommandLineParseException {
            return switch (c) {
                case 'h' -> Help;
                case 'v' -> Version;
                case 'p' -> PublicKeyPath;
                case 'P' -> PublicKey;
                case 's' -> SecretKeyPath;
                case 'l' -> Legacy;
                case 'm' -> Input;
                case 'o' -> Output;
                case 'q' -> Quiet;
                case 'V' -> Verify;
                case 'S' -> Sign;
                case 'G' -> Generate;
                case 'R' -> Recreate;
                case 'K' -> ChangePassword;
                case 'C' -> Convert;
                case 't' -> TrustedComment;
                case 'c' -> UntrustedComment;
                default -> throw new CommandLineParseException("Unknown short parameter \"" + c + "\".");
            };
        }
    }
}
