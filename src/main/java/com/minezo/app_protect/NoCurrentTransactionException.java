package com.minezo.app_protect;

/**
 * Thrown when libagent does not give a transaction.
 */
public class NoCurrentTransactionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller must handle the missing transaction.
     */
    public NoCurrentTransactionException(String message) {
        super(message);
    }
}
