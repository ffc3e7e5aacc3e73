package com.minezo.app_protect;

import jnr.ffi.Pointer;

/**
 * Implemented by Agent, which makes its handle once, in its constructor.
 */
public interface IAgent {
    /**
     * Returns the engine's agent handle.
     */
    Pointer getPointer();
}
