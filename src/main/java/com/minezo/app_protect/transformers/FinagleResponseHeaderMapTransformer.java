package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.NotFoundException;

/**
 * Runs the finagle/redirect template before MessageHeaderMap.set(String,String) and passes no
 * template variables. The hook it reports is redirect.
 */
public class FinagleResponseHeaderMapTransformer extends SingleClassTransformer {
	final private static String CLASS = "com.twitter.finagle.http.MessageHeaderMap";
	final private static String METHOD = "set(java.lang.String,java.lang.String)";
	
	public FinagleResponseHeaderMapTransformer() {
		super(CLASS);
	}

	public String[] getHooks() {
		return new String[] { "redirect" };
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		insertHookBefore(getMethod(klass, METHOD), "finagle/redirect");
	}
}
