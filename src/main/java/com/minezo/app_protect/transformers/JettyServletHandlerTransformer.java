/*
 * Instruments Jetty's ServletHandler.doHandle by routing its FilterChain.doFilter and
 * ServletHolder.handle calls through two private methods added to the class. Each added method
 * catches any Throwable, runs the exception hook with its own request and response parameters, and
 * rethrows. Each helper is added and given its catch hook before redirectMethod rewrites the call
 * sites in doHandle, because the replacement source names the helper and must compile against the
 * class.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;
import com.minezo.app_protect.deps.javassist.expr.ExprEditor;
import com.minezo.app_protect.deps.javassist.expr.MethodCall;

import java.util.HashMap;
import java.util.Map;

public class JettyServletHandlerTransformer extends SingleClassTransformer {

	private static final String CLASS = "org.eclipse.jetty.servlet.ServletHandler";
	private static final String METHOD = "doHandle(java.lang.String,"
			+ "org.eclipse.jetty.server.Request,"
			+ "javax.servlet.http.HttpServletRequest,"
			+ "javax.servlet.http.HttpServletResponse)";

	public JettyServletHandlerTransformer() {
		super(CLASS);
	}

	@Override
	public String[] getHooks() {
		return new String[] {};
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		CtMethod method = getMethod(klass, METHOD);
		// The helper takes the original call's target as its first parameter, followed by the
		// original arguments, matching the $0, $$ replacement built in redirectMethod.
		CtMethod doFilterMethod = CtMethod.make("private void __trendAppProtectDoFilter"
			+ "(javax.servlet.FilterChain chain,javax.servlet.ServletRequest req,javax.servlet.ServletResponse res) "
			+ "{chain.doFilter(req, res);}", klass); 
		klass.addMethod(doFilterMethod);
		// $2 and $3 are req and res, because the chain occupies $1.
		transformRedirectedMethod(doFilterMethod, "$2", "$3");
		redirectMethod(method, "javax.servlet.FilterChain", "doFilter", "__trendAppProtectDoFilter");

		CtMethod handleMethod = CtMethod.make("private void __trendAppProtectHandle"
			+ "(org.eclipse.jetty.servlet.ServletHolder holder,org.eclipse.jetty.server.Request base,javax.servlet.ServletRequest req,javax.servlet.ServletResponse res) "
			+ "{holder.handle(base, req, res);}", klass);
		klass.addMethod(handleMethod);
		// Here the holder and the Jetty base request come first, so req and res are $3 and $4.
		transformRedirectedMethod(handleMethod, "$3", "$4");
		redirectMethod(method, "org.eclipse.jetty.servlet.ServletHolder", "handle", "__trendAppProtectHandle");
	}

	/**
	 * $e with a rethrow in after means callers of the helper see the same exception the wrapped
	 * call threw.
	 */
	private void transformRedirectedMethod(CtMethod method, String requestArg, String responseArg) throws CannotCompileException, NotFoundException {
		Map<String, String> args = new HashMap<String, String>();
		args.put("request", requestArg);
		args.put("response", responseArg);
		args.put("exception", "$e");
		args.put("response_type", "javax.servlet.http.HttpServletResponse");
		args.put("after", "throw $e;");
		addHookInCatch(method, "java.lang.Throwable", "exception", args);
	}

	private void redirectMethod(CtMethod method, final String className, final String methodName, final String toMethod)
			throws CannotCompileException {
		// Visits each method call inside the given method and replaces those whose named class and
		// method match. $0 is the call's target and $$ its arguments, so chain.doFilter(a, b)
		// becomes __trendAppProtectDoFilter(chain, a, b).
		method.instrument(new ExprEditor() {
			public void edit(MethodCall call) throws CannotCompileException {
				if (call.getClassName().equals(className) && call.getMethodName().equals(methodName)) {
					call.replace(toMethod + "($0, $$);");
				}
			}
		});
	}
}
