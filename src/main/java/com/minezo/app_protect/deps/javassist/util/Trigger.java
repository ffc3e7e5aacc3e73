package com.minezo.app_protect.deps.javassist.util;

/**
 *
 * A callback object. Subclasses implement the doSwap method to accept the callback.
 */
class Trigger {
	
	/**
	 * a callback method.
	 */
	void doSwap() {
		//empty implementation
	}
}
