package com.minezo.app_protect;

/**
 * Thrown when libagent answers a hook with an agent_error.
 */
public class AgentError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so hook code need not declare it.
     */
    public AgentError(String message) {
        super(message);
    }
}
