package com.minezo.app_protect.deps.javassist.util.proxy;

/**
 * <code>com.minezo.app_protect.deps.javassist.util.proxy.ProxyObject</code> is a
 * {@link com.minezo.app_protect.deps.javassist.util.proxy.Proxy} whose handler can also be read.
 */
public interface ProxyObject extends Proxy {
    /**
     * Returns the handler installed through setHandler.
     */
    MethodHandler getHandler();

    @Override
    void setHandler(MethodHandler mi);
}
