package com.minezo.app_protect.deps.javassist.runtime;

/**
 * An empty class.
 */
public class Inner {
	/**
	 * Has no state and does nothing.
	 */
	public Inner() {}
}
