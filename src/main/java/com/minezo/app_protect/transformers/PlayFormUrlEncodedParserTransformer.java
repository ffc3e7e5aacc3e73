/*
 * Runs play/framework_input_params after Play's form-url-encoded parser returns from parse,
 * passing the parsed result as params.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class PlayFormUrlEncodedParserTransformer extends SingleClassTransformer {
	/**
	 * The trailing $ names the class that Scala generates for a companion object, where parse is
	 * an instance method.
	 */
	private static final String CLASS = "play.core.parsers.FormUrlEncodedParser$";
	private static final String METHOD = "parse(java.lang.String,java.lang.String)";

	public PlayFormUrlEncodedParserTransformer() {
		super(CLASS);
	}

	@Override
	public String[] getHooks() {
		return new String[] { "framework_input_params" };
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		Map<String, String> args = new HashMap<String, String>();
		// $_ is the method's return value, which is only available in code inserted after the
		// body, so this hook must go after rather than before.
		args.put("params", "$_");
		CtMethod m = getMethod(klass, METHOD);
		insertHookAfter(m, "play/framework_input_params", args);
	}
}
