package com.minezo.app_protect;

/**
 * Thrown when libagent answers a hook with a numeric override_status: the request is to be
 * answered with that status. An Error, so that the application's catch (Exception) lets it
 * through to the request-level hook.
 */
public class OverrideResponseError extends Error {
    private static final long serialVersionUID = 1L;

    private final int status;

    public OverrideResponseError(Table table) {
        // The value must be a number, which Table.get returns as a Double. Fractions are cut off:
        // 403.0 gives 403. A missing key or another type throws.
        this(((Double) table.get("override_status")).intValue());
    }

    private OverrideResponseError(int status) {
        super("libagent overrides the response with status " + status);
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }
}
