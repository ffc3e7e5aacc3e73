package com.minezo.app_protect.deps.javassist.util.proxy;

import java.lang.reflect.Method;

/**
 * <code>com.minezo.app_protect.deps.javassist.util.proxy.MethodFilter</code>
 * is an application-supplied interface for determining
 * which methods to handle vs those to allow through to the
 * superclass implementation
 * 
 */
public interface MethodFilter {

	/**
	 * If this method returns true, the method will be handled
	 * via the MethodHandler; if false, the
	 * superclass method will be invoked.
	 * @param m	the inheritable method
	 * @return true if you want this method to be handled; false will
	 *         fall through to the superclass
	 */
	boolean isHandled(Method m);
}
