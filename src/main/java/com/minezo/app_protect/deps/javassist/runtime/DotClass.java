package com.minezo.app_protect.deps.javassist.runtime;

/**
 * A runtime support class for translating <code>#X.class</code>
 * into a bytecode sequence.
 */
public class DotClass {
	/**
	 * Converts a <code>ClassNotFoundException</code> into a
	 * <code>NoClassDefFoundError</code> carrying the same message.
	 */
	public static NoClassDefFoundError fail(ClassNotFoundException e) {
		// Only the message is carried over; the original exception is not attached as a cause.
		return new NoClassDefFoundError(e.getMessage());
	}
}
