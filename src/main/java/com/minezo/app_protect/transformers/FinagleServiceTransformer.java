package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.NotFoundException;

public class FinagleServiceTransformer extends SingleClassTransformer {
	public static String CLASS = "com.twitter.finagle.Service$$anon$5";

	public static String METHOD = "apply(java.lang.Object)";
	public static String RETURN = "com.twitter.util.Future";

	public FinagleServiceTransformer() {
		super(CLASS);
	}

	/**
	 * Lists no hooks, yet transformClass still inserts one.
	 */
	public String[] getHooks() {
		return new String[] {};
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		// Selects the apply overload that returns Future.
		insertHookAfter(getMethod(klass, METHOD, RETURN), "finagle/exception");
	}
}
