package com.minezo.app_protect;

import java.nio.charset.StandardCharsets;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Pointer;

public class LibAgentLoader {
    /**
     * Loads libagent by the name "agent" (libagent.so), from -Djnr.ffi.library.path or the
     * system's library path.
     */
    public static LibAgent load() {
        return LibraryLoader.create(LibAgent.class).load("agent");
    }

    /**
     * Copies a NUL-terminated UTF-8 string that libagent returned; null stays null.
     */
    public static String getString(Pointer pointer) {
        if (pointer == null) {
            return null;
        }
        // The limit is Integer.MAX_VALUE, so the read stops at the first NUL, however long the
        // string is.
        return pointer.getString(0, Integer.MAX_VALUE, StandardCharsets.UTF_8);
    }
}
