package com.minezo.app_protect.deps.javassist.util.proxy;

import java.lang.reflect.Method;

/**
 * <code>com.minezo.app_protect.deps.javassist.util.proxy.MethodHandler</code>
 * is an application-supplied interface to implement a method
 * interceptor of a proxy object.
 *
 */
public interface MethodHandler {

	/**
	 * Called when a handled method of a proxy is invoked.
	 * @param self the proxy instance whose method was invoked
	 * @param thisMethod the method in that class
	 * @param proceed the method to actually invoke
	 * @param args the arguments the method was invoked with
	 * @return the result of the invocation
	 * @throws Throwable any exception may be thrown, but must be acceptable
	 *		   to the calling method
	 */
    Object invoke(Object self, Method thisMethod, Method proceed,
				  Object[] args) throws Throwable;
}
