package com.minezo.app_protect;

import jnr.ffi.Pointer;

/**
 * The native security engine, libagent, as jnr-ffi binds it. Tables are the engine's maps and
 * arrays of strings, numbers, booleans and tables; their get_type answers one of the TYPE_
 * constants of {@link Table}.
 */
public interface LibAgent {
    Pointer libagent_create_agent();

    Pointer libagent_start_transaction(Pointer agent, String id);

    /**
     * The result is a C string; read it with LibAgentLoader.getString.
     */
    Pointer libagent_transaction_uuid(Pointer transaction);

    void libagent_finish_transaction(Pointer transaction);

    /**
     * meta is a table made by libagent_create_map for this transaction. The result is the hook's
     * answer table.
     */
    Pointer libagent_run_hook(Pointer transaction, String plugin, String hook, Pointer meta);

    boolean libagent_has_hook(Pointer transaction, String hook);

    boolean libagent_hook_ran(Pointer transaction, String hook);

    Pointer libagent_create_map(Pointer transaction, int size);

    Pointer libagent_create_array(Pointer transaction, int size);

    void libagent_table_set_string(Pointer table, String key, String value);

    void libagent_table_set_number(Pointer table, String key, double value);

    void libagent_table_set_boolean(Pointer table, String key, boolean value);

    void libagent_table_set_table(Pointer table, String key, Pointer value);

    void libagent_table_append_string(Pointer table, String value);

    /**
     * Table.get reads any value outside the TYPE_ constants as a missing key and returns null.
     */
    int libagent_table_get_type(Pointer table, String key);

    /**
     * The result is a C string; read it with LibAgentLoader.getString.
     */
    Pointer libagent_table_get_string(Pointer table, String key);

    double libagent_table_get_number(Pointer table, String key);

    boolean libagent_table_get_boolean(Pointer table, String key);

    Pointer libagent_table_get_table(Pointer table, String key);

    /**
     * After this call, the pointer must not be passed to libagent again.
     */
    void libagent_table_dispose(Pointer table);
}
