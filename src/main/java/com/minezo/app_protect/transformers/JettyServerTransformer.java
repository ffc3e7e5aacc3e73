/*
 * Wraps Server.handle so that each request runs three hooks: http_request_start before handling,
 * an exception hook for any Throwable, and transaction_finish as a finally step. Request and
 * response are read from the HttpChannel argument $1.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Transformer for Jetty's org.eclipse.jetty.server.Server.handle()
 * method.
 */
public class JettyServerTransformer extends SingleClassTransformer {

	private static final String CLASS = "org.eclipse.jetty.server.Server";
	private static final String METHOD = "handle(org.eclipse.jetty.server.HttpChannel)";

	public JettyServerTransformer() {
		super(CLASS);
	}

	@Override
	public String[] getHooks() {
		return new String[] {"http_request_start", "transaction_finish"};
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		CtMethod method = getMethod(klass, METHOD);
		Map<String, String> args = new HashMap<String, String>();
		args.put("request", "$1.getRequest()");
		args.put("response", "$1.getResponse()");
		insertHookBefore(method, "http_request_start", args);

		// The same map is reused, so the exception hook also receives request and response. The
		// after entry rethrows the caught Throwable, so handle still fails as it would have
		// without the hook.
		args.put("exception", "$e");
		args.put("response_type", "javax.servlet.http.HttpServletResponse");
		args.put("after", "throw $e;");
		addHookInCatch(method, "java.lang.Throwable", "exception", args);

		// A fresh map is built so that transaction_finish gets only request and response, not the
		// exception entries added above.
		args = new HashMap<String, String>();
		args.put("request", "$1.getRequest()");
		args.put("response", "$1.getResponse()");
		insertHookAsFinally(method, "transaction_finish", args);
	}
}
