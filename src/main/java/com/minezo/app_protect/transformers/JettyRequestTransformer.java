/*
 * Runs the framework_input_params hook after Jetty's Request has parsed its parameters, passing
 * the request and source expressions for the parameter names and for each name's values. It hooks
 * extractParameters() when the class has it and otherwise getParameters(), with the same arguments
 * either way.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class JettyRequestTransformer extends SingleClassTransformer {
	private static final String CLASS = "org.eclipse.jetty.server.Request";

	public JettyRequestTransformer() {
		super(CLASS);
	}

	@Override
	public String[] getHooks() {
		return new String[] { "framework_input_params" };
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		Map<String, String> args = new HashMap<String, String>();
		args.put("request", "$0");
		args.put("parameterNames", "java.util.Collections.enumeration(_parameters.keySet())");
		// This expression refers to a variable called name that it does not declare, so it only
		// compiles where the hook code supplies one, for example while iterating parameterNames.
		args.put("parameterValues", "_parameters.getValues(name).toArray(new String[0])");
		CtMethod method = getMethodOrNull(klass, "extractParameters()");
		if (method != null) {
			insertHookAfter(method, "framework_input_params", args);
		} else {
			// fall back to getParameters() when extractParameters() is absent
			method = getMethod(klass, "getParameters()");
			insertHookAfter(method, "framework_input_params", args);
		}
	}
}
