package bt.signer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Static logging facade: redacts text, filters by content and level, and writes to the console and
 * to btsigner.log.
 */
public class Debug {
    private static final Logger logger = Logger.getLogger(Debug.class.getName());
    private static FileHandler fileHandler;

    // Define severity levels
    public enum LogLevel {
        /**
         * Ordinal order matters: a message is logged when the current level's ordinal is at least
         * the message's ordinal.
         */
        CRITICAL, // Blocking errors (FATAL, ERROR)
        HIGH,     // Warnings, failures
        MEDIUM,   // General process logs (INFO)
        LOW,      // Detailed debugging (DEBUG)
        DEBUG     // Most verbose (DEBUG)
    }

    // Default log level
    private static LogLevel currentLogLevel = LogLevel.MEDIUM;

    // Consolidated log patterns for different levels
    private static final Pattern CRITICAL_PATTERN = Pattern.compile("(?i)\\[SEVERE\\]|\\[ERROR\\]|\\b(failed|exception|corrupt|invalid)\\b");
    /**
     * SEVERE, ERROR and "failed" are already caught by the critical pattern, which is checked
     * first, so only the remaining terms here yield HIGH.
     */
    private static final Pattern HIGH_PATTERN = Pattern.compile("(?i)\\[SEVERE\\]|\\[ERROR\\]|\\[WARNING\\]|\\b(failed|timeout|unauthorized)\\b");
    private static final Pattern MEDIUM_PATTERN = Pattern.compile("(?i)Starting|Completed|Processing|Validating|Executing"); // MEDIUM does not catch INFO
    private static final Pattern LOW_PATTERN = Pattern.compile("(?i)\\b(Matrix decomposition|Extracting rectangle data|Generating image identifier|ICC profile assigned|ScaleX|ScaleY|Rotation|Shear|Color space embedded)\\b");

    /**
     * Matching messages bypass level filtering entirely.
     */
    private static final Pattern ALWAYS_LOG_PATTERN = Pattern.compile("(?i)(QR Code detection results|Signed and validated file)");

    private static final Pattern FILE_PATH_PATTERN = Pattern.compile(
            "(?:[A-Z]:\\\\|/)(?:[^\\\\/\\n]+[\\\\/])*[^\\\\/]+\\.(?:pdf|bin|png|crt|key|config|json)"
    );

    private static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");


    // Redact full names in logs (CN, GIVENNAME, SURNAME)
    private static final Pattern NAME_PATTERN = Pattern.compile("(GIVENNAME|SURNAME|CN)=\\w+(\\s\\w+)*");

    // Hashed values pattern (long hex strings)
    private static final Pattern HASH_PATTERN = Pattern.compile("\\b[0-9a-fA-F]{40,64}\\b");

    static {
        try {
            // Without this, records would also reach the root logger's console handler and be
            // printed twice.
            logger.setUseParentHandlers(false);
            logger.setLevel(Level.ALL);

            // Console handler with custom formatting
            ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.ALL);
            consoleHandler.setFormatter(new CustomFormatter());
            logger.addHandler(consoleHandler);

            // File handler with custom formatting
            fileHandler = new FileHandler("btsigner.log", false);
            fileHandler.setLevel(Level.ALL);
            fileHandler.setFormatter(new CustomFormatter());
            logger.addHandler(fileHandler);

        } catch (IOException e) {
            System.err.println("Failed to configure logging: " + e.getMessage());
        }
    }

    // At DEBUG level everything is logged
    public static void setLogLevel(LogLevel level) {
        currentLogLevel = level;
    }

    public static void printf(String format, Object... args) {
        // Route through log so that redaction and filtering apply; the formatting happens even
        // when the message is later dropped.
        log(Level.FINE, String.format(format, args));
    }

    public static void debug(String message) {
        log(Level.FINE, message);
    }

    public static void info(String message) {
        log(Level.INFO, message);
    }

    public static void warn(String message) {
        log(Level.WARNING, message);
    }

    public static void error(String message) {
        log(Level.SEVERE, message);
    }

    public static void debug(String format, Object... args) {
        log(Level.FINE, String.format(format, args));
    }

    public static void info(String format, Object... args) {
        log(Level.INFO, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        log(Level.SEVERE, String.format(format, args));
    }

    public static void println(String message) {
        log(Level.FINE, message);
    }

    private static void log(Level level, String message) {
        // Substitute a placeholder for a null message
        if (message == null) {
            message = "[NULL MESSAGE]";
        }

        // Redact Personally Identifiable Information (PII)
        message = redactPII(message);

        // Apply filtering rules (filter MEDIUM, LOW, and DEBUG messages, and exceptions for ALWAYS_LOG)
        if (shouldLog(level, message) || ALWAYS_LOG_PATTERN.matcher(message).find()) {
            StackTraceElement caller = getRealCaller();
            // The source is given explicitly because otherwise the logger would report Debug
            // itself as the caller.
            logger.logp(level, caller.getClassName(), caller.getMethodName(), message);
        }
    }

    // Apply the filtering rules based on the current log level and severity
    private static boolean shouldLog(Level level, String message) {
        if (currentLogLevel == LogLevel.DEBUG) {
            return true;  // Always log everything at DEBUG level
        }

        // Filter by message content using severity patterns
        LogLevel messageSeverity = determineLogLevelFromMessage(message);
        if (messageSeverity != null) {
            // Content overrides the Java level: an error containing only "Processing" is rated
            // MEDIUM and is hidden at HIGH.
            return currentLogLevel.ordinal() >= messageSeverity.ordinal();
        }

        // If no message pattern matched, fall back to Java log level mapping
        return currentLogLevel.ordinal() >= convertJavaLogLevel(level).ordinal();
    }

    // Determine the log level based on message content
    private static LogLevel determineLogLevelFromMessage(String message) {
        if (CRITICAL_PATTERN.matcher(message).find()) {
            return LogLevel.CRITICAL;
        }
        if (HIGH_PATTERN.matcher(message).find()) {
            return LogLevel.HIGH;
        }
        if (MEDIUM_PATTERN.matcher(message).find()) {
            return LogLevel.MEDIUM;
        }
        if (LOW_PATTERN.matcher(message).find()) {
            return LogLevel.LOW;
        }

        // Default fallback for other messages without specific patterns
        return null;
    }

    // Map Java's logging levels to the application's LogLevel enum
    private static LogLevel convertJavaLogLevel(Level level) {
        if (level == Level.SEVERE) return LogLevel.CRITICAL;
        if (level == Level.WARNING) return LogLevel.HIGH;
        if (level == Level.INFO) return LogLevel.MEDIUM;
        // FINE maps to LOW, so debug and println output shows only at LOW or DEBUG unless the text
        // matches a pattern.
        if (level == Level.CONFIG || level == Level.FINE) return LogLevel.LOW;
        return LogLevel.DEBUG;  // Default to DEBUG for very verbose logs
    }

    // Redact Personally Identifiable Information (PII) from log messages
    private static String redactPII(String message) {
        if (message == null) {
            message = "[NULL MESSAGE]";  // Ensure the message is not null
        }

        message = EMAIL_PATTERN.matcher(message).replaceAll("[REDACTED EMAIL]");
        // Keeps the key and masks the words after it, e.g. "CN=John Smith" becomes
        // "CN=[REDACTED]".
        message = NAME_PATTERN.matcher(message).replaceAll("$1=[REDACTED]");
        // Hex runs of 40 to 64 characters are masked, which covers 40-character and 64-character
        // digests.
        message = HASH_PATTERN.matcher(message).replaceAll("[REDACTED HASH]");

        return message;
    }

    // Method to determine the real caller
    private static StackTraceElement getRealCaller() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // Flag to determine when to break
        boolean foundDebugClass = false;

        // The first frames are Thread.getStackTrace and Debug methods; the first frame after the
        // Debug block is the caller.
        for (StackTraceElement element : stackTrace) {
            // Skip frames until we pass through the Debug class
            if (element.getClassName().equals(Debug.class.getName())) {
                foundDebugClass = true;
            } else if (foundDebugClass) {
                // Once we move past Debug frames, return the actual caller
                return element;
            }
        }

        // Fallback if no caller found
        return stackTrace[stackTrace.length - 1];
    }

    private static class CustomFormatter extends Formatter {
        /**
         * SimpleDateFormat is not thread-safe, and this one instance is shared by both handlers.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        public String format(LogRecord record) {
            StringBuilder builder = new StringBuilder();

            builder.append(dateFormat.format(new Date(record.getMillis())))
                    .append(" [")
                    .append(record.getLevel())
                    .append("] ")
                    .append(record.getSourceClassName())
                    .append(".")
                    .append(record.getSourceMethodName())
                    .append("(): ")
                    .append(formatMessage(record))
                    .append(System.lineSeparator());

            return builder.toString();
        }
    }
}
