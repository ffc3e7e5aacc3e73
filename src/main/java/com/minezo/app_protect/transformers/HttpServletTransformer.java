package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps service(request, response) of HttpServlet, or of a class directly below it, in a catch
 * block that runs the exception hook and then rethrows. Both the javax and the jakarta packages
 * are handled. Classes are first filtered by a file name ending in Servlet, outside com/ibm/ws/.
 * They are then checked against their own name or their superclass's name.
 */
public class HttpServletTransformer extends Transformer {
	final private static String CLASS = "javax.servlet.http.HttpServlet";
	final private static String CLASS_JAKARTA = "jakarta.servlet.http.HttpServlet";

	final private static String METHOD = "service(javax.servlet.http.HttpServletRequest," +
		"javax.servlet.http.HttpServletResponse)";
	final private static String METHOD_JAKARTA = "service(jakarta.servlet.http.HttpServletRequest," +
		"jakarta.servlet.http.HttpServletResponse)";

	public String[] getHooks() {
		return new String[]{};
	}

	@Override
	protected boolean shouldTransform(final String classFile) {
		return classFile.endsWith("Servlet") &&
			// WebSphere's own servlets are skipped
			!classFile.startsWith("com/ibm/ws/");
	}

	@Override
	protected boolean shouldTransform(final CtClass klass) {
		try {
			// Only the class and its immediate superclass are compared, so a servlet two levels
			// below HttpServlet is not matched.
			return klass.getName().equals(CLASS) || klass.getName().equals(CLASS_JAKARTA) ||
				klass.getSuperclass().getName().equals(CLASS) ||
				klass.getSuperclass().getName().equals(CLASS_JAKARTA);
		} catch (NotFoundException e) {
			// Reached when the superclass cannot be resolved; the Jakarta names are tested again,
			// and a second failure rejects the class.
			try {
				return klass.getName().equals(CLASS_JAKARTA) ||
					klass.getSuperclass().getName().equals(CLASS_JAKARTA);
			} catch (NotFoundException ee) {
				return false;
			}
		}
	}

	@Override
	protected void transformClass(final CtClass klass)
		throws CannotCompileException, NotFoundException {
		// The javax signature is tried first, then the jakarta one. If neither is found, the class
		// is left unchanged.
		CtMethod method = getMethodOrNull(klass, METHOD);
		if (method == null) {
			method = getMethodOrNull(klass, METHOD_JAKARTA);
			if (method == null) {
				return;
			}
		}

		final Map<String, String> args = new HashMap<>();
		args.put("request", "$1");
		args.put("response", "$2");
		// response_type is the second parameter's class name, for example
		// javax.servlet.http.HttpServletResponse.
		args.put("response_type", method.getParameterTypes()[1].getName());
		args.put("exception", "$e");
		// HookTemplate.render appends an after variable to the rendered hook, so the caught
		// Throwable $e is thrown again once the hook code has run.
		args.put("after", "throw $e;");
		addHookInCatch(method, "java.lang.Throwable", "exception", args);
	}
}
