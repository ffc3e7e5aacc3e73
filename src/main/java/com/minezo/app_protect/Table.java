package com.minezo.app_protect;

import jnr.ffi.Pointer;

/**
 * A libagent table (a map or an array) that belongs to a transaction: the meta data handed to a
 * hook, or the answer of one.
 */
public class Table {
    public static final int TYPE_STRING = 1;
    public static final int TYPE_NUMBER = 2;
    public static final int TYPE_BOOLEAN = 3;
    public static final int TYPE_TABLE = 4;

    private final Transaction transaction;
    /**
     * Not final, because dispose clears it.
     */
    private Pointer pointer;

    public Table(Transaction transaction, Pointer pointer) {
        this.transaction = transaction;
        this.pointer = pointer;
    }

    public Pointer getPointer() {
        return this.pointer;
    }

    private LibAgent getLibAgent() {
        // Every call goes through the agent singleton; the table holds no libagent of its own.
        return Agent.getInstance().getLibAgent();
    }

    /**
     * Returns the value under a key: a String, a Double for a number, a Boolean, a Table, or null.
     */
    public Object get(String key) {
        LibAgent libAgent = getLibAgent();
        // Any type outside the TYPE_ constants, such as the answer for an absent key, falls to
        // default and returns null.
        switch (libAgent.libagent_table_get_type(this.pointer, key)) {
            case TYPE_STRING:
                return LibAgentLoader.getString(libAgent.libagent_table_get_string(this.pointer, key));
            case TYPE_NUMBER:
                // Boxed to Double, which OverrideResponseError casts to.
                return libAgent.libagent_table_get_number(this.pointer, key);
            case TYPE_BOOLEAN:
                return libAgent.libagent_table_get_boolean(this.pointer, key);
            case TYPE_TABLE:
                // A nested table belongs to the same transaction as its parent.
                return new Table(this.transaction, libAgent.libagent_table_get_table(this.pointer, key));
            default:
                return null;
        }
    }

    public void putString(String key, String value) {
        getLibAgent().libagent_table_set_string(this.pointer, key, value);
    }

    public void putNumber(String key, double value) {
        getLibAgent().libagent_table_set_number(this.pointer, key, value);
    }

    public void putBoolean(String key, boolean value) {
        getLibAgent().libagent_table_set_boolean(this.pointer, key, value);
    }

    public void putTable(String key, Table value) {
        // value must not be null, because its pointer is read here.
        getLibAgent().libagent_table_set_table(this.pointer, key, value.getPointer());
    }

    /**
     * Appends a string to this table, an array.
     */
    public void appendString(String value) {
        getLibAgent().libagent_table_append_string(this.pointer, value);
    }

    /**
     * Frees the table's contents in libagent; the table is not to be used afterwards.
     */
    public void dispose() {
        getLibAgent().libagent_table_dispose(this.pointer);
        // Cleared so that later calls pass null to libagent instead of the freed pointer.
        this.pointer = null;
    }
}
