package util;

public class Logging {

    /** Prints one formatted line to System.err. */
    public static void log(String format, Object... args) {
        // The format and args follow String.format rules; a mismatch throws instead of printing.
        System.err.println(String.format(format, args));
    }
}
