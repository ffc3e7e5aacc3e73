package com.minezo.app_protect.deps.javassist.util.proxy;

/**
 * <code>com.minezo.app_protect.deps.javassist.util.proxy.Proxy</code> defines 
 * the interface implemented by proxies.
 *
 */
public interface Proxy {
    /**
     * Installs the handler that receives calls to handled methods.
     */
    public void setHandler(MethodHandler mi);
}
