package com.minezo.app_protect;

/**
 * Levels of the agent's log, from the most verbose to the most severe.
 */
public enum LogLevel {
    /**
     * Order matters: Logger compares levels by ordinal, so a new level goes in at its severity.
     */
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
