package com.minezo.app_protect;

import java.text.MessageFormat;

/**
 * The agent's own logger: writes to stderr the messages at or above the level named by the
 * system property app_protect.log_level (WARN by default). Messages take {0}-style
 * placeholders; a Throwable given as the last argument has its stack trace printed.
 */
public class Logger {
    private static final LogLevel threshold =
        LogLevel.valueOf(System.getProperty("app_protect.log_level", "WARN").toUpperCase());

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void log(LogLevel level, String message, Object... args) {
        if (level.compareTo(threshold) < 0) {
            return;
        }
        Throwable thrown = null;
        // The Throwable also stays a format argument. In "Failed to retransform {0}" with a name
        // and e, e is {1} and goes unused.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        // With no arguments, the message is printed as is, so quotes and braces stay literal.
        String text = args.length == 0 ? message : MessageFormat.format(message, args);
        // Printing under the stream's lock keeps a message's line and its stack trace together.
        synchronized (System.err) {
            System.err.println("[app_protect] " + level + " " + this.name + ": " + text);
            if (thrown != null) {
                thrown.printStackTrace();
            }
        }
    }
}
