package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Instruments a response class so that the http_response_start_servlet_api hook runs before
 * getOutputStream, getWriter, flushBuffer, sendError and sendRedirect. Redirect methods also get
 * the redirect hook. For the first three methods the status is read with getStatus() on the
 * response itself. For sendError it is the int argument.
 */
public abstract class AbstractServletResponseTransformer extends SingleClassTransformer {
	public AbstractServletResponseTransformer(final String className) {
		super(className);
	}

	@Override
	public String[] getHooks() {
		return new String[] {"http_response_start", "redirect"};
	}

	@Override
	protected void transformClass(final CtClass klass) throws CannotCompileException, NotFoundException {
		Map<String, String> args = new HashMap<>();
		args.put("status", "$0.getStatus()");

		insertHookBefore(getMethod(klass, "getOutputStream()"),
			"http_response_start_servlet_api", args);

		insertHookBefore(getMethod(klass, "getWriter()"),
			"http_response_start_servlet_api", args);

		insertHookBefore(getMethod(klass, "flushBuffer()"),
			"http_response_start_servlet_api", args);

		// url is added to the shared map only after the first three insertions. Only the
		// sendRedirect hooks get it, as $1, the redirect target.
		args.put("url", "$1");
		final CtMethod redirectMethod = getMethod(klass, "sendRedirect(java.lang.String)");
		insertHookBefore(redirectMethod, "http_response_start_servlet_api", args);
		insertHookBefore(redirectMethod, "redirect", args);

		// A fresh map drops url and sets status to $1, the int argument of sendError.
		args = new HashMap<>();
		args.put("status", "$1");

		insertHookBefore(getMethod(klass, "sendError(int)"),
			"http_response_start_servlet_api", args);

		insertHookBefore(getMethod(klass, "sendError(int,java.lang.String)"),
		 "http_response_start_servlet_api", args);

		// This two-argument sendRedirect is optional. getMethodOrNull gives null when it is
		// absent, and then the step is skipped.
		final CtMethod method = getMethodOrNull(klass, "sendRedirect(int, java.lang.String)");
		if (method != null) {
			insertHookBefore(method, "http_response_start_servlet_api", args);

			// Here the target is the second argument, $2, because the first one is the status
			// code.
			args.put("url", "$2");
			insertHookBefore(method, "redirect", args);
		}
	}
}
