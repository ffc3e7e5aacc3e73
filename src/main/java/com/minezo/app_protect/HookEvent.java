/*
 * Immutable carrier of a transaction, a plugin name, a hook name and the hook's meta table, handed
 * to each listener by Agent.notifyHookListeners.
 */
package com.minezo.app_protect;

/**
 * A hook run on a transaction, as the hook listeners see it.
 */
public class HookEvent {
    private final Transaction transaction;
    private final String plugin;
    private final String hook;
    /**
     * Kept as given, not copied, so a listener reads the same Table.
     */
    private final Table meta;

    public HookEvent(Transaction transaction, String plugin, String hook, Table meta) {
        this.transaction = transaction;
        this.plugin = plugin;
        this.hook = hook;
        this.meta = meta;
    }

    public Transaction getTransaction() {
        return this.transaction;
    }

    public String getPlugin() {
        return this.plugin;
    }

    public String getHook() {
        return this.hook;
    }

    public Table getMeta() {
        return this.meta;
    }
}
