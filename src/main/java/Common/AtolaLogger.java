package Common;

/**
 * Writes the program's warnings and errors to standard error.
 */
public final class AtolaLogger {

    /**
     * Each message goes to standard error with its level as prefix; nothing is filtered.
     */
    public static void WriteWarning(String message) {
        System.err.println("WARNING: " + message);
    }

    public static void WriteError(Exception e) {
        // Only the exception's string is printed, without a stack trace.
        System.err.println("ERROR: " + e);
    }

    public static void WriteCritical(Exception e) {
        System.err.println("CRITICAL: " + e);
    }
}
