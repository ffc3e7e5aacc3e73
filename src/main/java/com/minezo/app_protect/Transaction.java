package com.minezo.app_protect;

import java.util.concurrent.locks.ReentrantLock;

import jnr.ffi.Pointer;

/**
 * Represents a libagent transaction.
 */
public class Transaction {
    private static final Logger logger = Logger.getLogger(Transaction.class.getName());

    private Pointer pointer;
    private final String id;
    private boolean finished = false;
    private boolean overriding = false;
    private ReentrantLock lock = new ReentrantLock();
    private boolean ignoreHooks = false;

    /**
     * Starts a new libagent transaction.
     *
     * @param id The identifier passed to libagent when starting the transaction.
     *
     * @throws NoCurrentTransactionException If libagent fails to start a new transaction.
     */
    public Transaction(String id) throws NoCurrentTransactionException {
        // A null pointer from libagent means no transaction was started, so construction fails
        // rather than leaving an object with no native handle.
        this.pointer = getLibAgent().libagent_start_transaction(getAgent().getPointer(), id);
        if (this.pointer == null) {
            throw new NoCurrentTransactionException("Failed to start transaction");
        }
        // The id comes from libagent's UUID, not the caller's id argument, so equals compares
        // libagent identities.
        this.id = generateLibAgentId();
    }

    /**
     * Returns the UUID that libagent assigned to this transaction.
     */
    protected String generateLibAgentId() {
        return LibAgentLoader.getString(getLibAgent().libagent_transaction_uuid(this.pointer));
    }

    /**
     * Returns the agent instance in use.
     */
    public IAgent getAgent() {
        return Agent.getInstance();
    }

    /**
     * Returns the libagent transaction ID.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Indicates whether the transaction has finished.
     */
    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Returns the transaction lock.
     */
    public ReentrantLock getLock() {
        return this.lock;
    }

    /**
     * Returns the underlying libagent transaction pointer.
     */
    synchronized protected Pointer getPointer(){
        return this.pointer;
    }

    /**
     * Creates a new table with the given size.
     *
     * @param size The size to assign to the table
     *
     * @return A new table
     */
    synchronized public Table newMap(int size) {
        Pointer tablePointer = this.getLibAgent().libagent_create_map(this.pointer, size);
        return new Table(this, tablePointer);
    }

    /**
     * Creates a new table with the default size.
     *
     * @return a new table
     */
    public Table newMap() {
        return this.newMap(0);
    }

    /**
     * Creates a new array.
     *
     * @param size The size to assign to the array
     *
     * @return A new array
     */
    synchronized public Table newArray(int size) {
        Pointer tablePointer = this.getLibAgent().libagent_create_array(this.pointer, size);
        return new Table(this, tablePointer);
    }

    /**
     * Creates a new array with the default size.
     *
     * @return A new array
     */
    public Table newArray() {
        return this.newArray(0);
    }

    /**
     * Indicates whether this transaction should be ignoring hook calls.
     */
    public boolean shouldIgnoreHooks() {
        return this.ignoreHooks;
    }

    public void setIgnoreHooks(boolean ignoreHooks) {
        this.ignoreHooks = ignoreHooks;
    }

    /**
     * Configure this transaction to ignore hook calls, and return whether they were
     * previously being ignored.
     */
    public boolean ignoreHooks() {
        boolean was = this.ignoreHooks;
        this.ignoreHooks = true;
        return was;
    }

    /**
     * Unlocks the transaction (if it had been locked).
     */
    public void unlock() {
        // Calling unlock from a thread that does not hold the lock is a no-op rather than an
        // IllegalMonitorStateException.
        if (this.lock.isHeldByCurrentThread()) {
            this.lock.unlock();
        }
    }

    /**
     * Runs a hook from a given plugin with a given name, without argument data.
     *
     * @param plugin The name of the plugin containing the hook
     * @param hook The name of the hook
     *
     * @return The return data from the hook, or null.
     */
    public Table runHook(String plugin, String hook) {
        return this.runHook(plugin, hook, null);
    }

    /**
     * Sends a transaction hook event.
     */
    protected void notifyHookListeners(HookEvent event) {
        Agent.getInstance().notifyHookListeners(event);
    }

    /**
     * Returns the LibAgent in use.
     */
    protected LibAgent getLibAgent() {
        return Agent.getInstance().getLibAgent();
    }

    /**
     * Wraps a returned libagent pointer in a table.
     */
    synchronized protected Table createTable(Pointer retPointer) {
        return new Table(this, retPointer);
    }

    /**
     * Runs a hook from a given plugin with a given name, along with argument data.
     *
     * @param plugin The name of the plugin containing the hook
     * @param hook The name of the hook
     * @param meta Argument data
     *
     * @return The return data from the hook, or null.
     */
    synchronized public Table runHook(String plugin, String hook, Table meta) {
        // Listeners are notified before the ignore check, so they see every hook call, including
        // ones skipped as nested.
        notifyHookListeners(new HookEvent(this, plugin, hook, meta));

        // A hook already running on this transaction makes nested hook calls return null instead
        // of reentering libagent.
        if (this.shouldIgnoreHooks()) {
            logger.log(LogLevel.DEBUG, "Ignoring hook {0} from {1}. Transaction is already running a hook.",
                       hook, plugin);
            return null;
        }
        // The previous flag is saved and restored in finally, so an exception from libagent or
        // handleHookReturn does not leave hooks ignored for good.
        boolean ignoredHooks = this.ignoreHooks();
        try {
            Pointer retPointer = this.getLibAgent().libagent_run_hook(this.getPointer(), plugin, hook,
                                                                      meta == null ? null : meta.getPointer());
            if (retPointer == null) {
                return null;
            }
            Table ret = this.createTable(retPointer);
            // May throw after disposing the table; callers then get an exception, not the return
            // value.
            this.handleHookReturn(ret);
            return ret;
        } finally {
            this.setIgnoreHooks(ignoredHooks);
        }
    }

    /**
     * Runs a hook at most once for a given transaction object.
     *
     * @param plugin The name of the plugin containing the hook
     * @param hook The name of the hook
     * @param meta Argument data
     *
     * @return The return data from the hook, or null.
     */
    synchronized public Table runHookOnce(String plugin, String hook, Table meta) {
        if (this.hookRan(hook)) {
            return null;
        }
        return this.runHook(plugin, hook, meta);
    }

    private void handleHookReturn(Table ret) {
        // A numeric override_status takes precedence over agent_error; the table is disposed
        // before throwing, so the error must take what it needs from it in its constructor.
        if (ret.get("override_status") instanceof Double) {
            OverrideResponseError error = new OverrideResponseError(ret);
            ret.dispose();
            // Set only once the error is built, so isOverriding stays true even if a caller
            // catches the error.
            this.overriding = true;
            throw error;
        } else if (ret.get("agent_error") != null) {
            String txt = (String)ret.get("agent_error");
            ret.dispose();
            throw new AgentError(txt);
        }
    }

    /**
     * Indicates whether this transaction provides a given hook.
     */
    synchronized public boolean hasHook(String hook) {
        return this.getLibAgent().libagent_has_hook(this.pointer, hook);
    }

    /**
     * Indicates whether the given hook has already ran for this transaction.
     */
    synchronized public boolean hookRan(String hook) {
        return this.getLibAgent().libagent_hook_ran(this.pointer, hook);
    }

    /**
     * Indicates whether this transaction overrode application execution.
     */
    public boolean isOverriding() {
        return this.overriding;
    }

    /**
     * Finishes the Transaction.
     */
    synchronized public void finish() {
        // Repeated calls, including the one from finalize, finish the native transaction at most
        // once.
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.getLibAgent().libagent_finish_transaction(this.pointer);
        // The pointer is cleared after finishing, so later newMap, runHook, hasHook or hookRan
        // calls pass null to libagent.
        this.pointer = null;
        Agent.getInstance().notifyHookListeners(new HookEvent(this, "libagent", "transaction_finish", null));
    }

    /**
     * Indicates when two transaction objects are equal.
     */
    @Override
    public boolean equals(Object object) {
        // No hashCode override accompanies this, so equal transactions may hash differently in
        // hash-based collections.
        if (object instanceof Transaction) {
            Transaction castedObject = (Transaction)object;
            return this.id.equals(castedObject.id);
        } else {
            return false;
        }
    }

    /**
     * Automatically finish a transaction when garbage collecting.
     */
    @Override
    synchronized protected void finalize() throws Throwable {
        // Finishes a transaction that was never finished explicitly once the object is collected.
        this.finish();
    }
}
