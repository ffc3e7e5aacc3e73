package com.minezo.app_protect.deps.javassist.tools.rmi;

/**
 * An interface representing a proxy of a remote object.
 *
 */
public interface Proxy {
    /**
     * Returns the identifier of the remote object.
     */
    public int _getObjectId();
}
