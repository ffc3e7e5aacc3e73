package com.minezo.app_protect.transformers;

import com.minezo.app_protect.Agent;
import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.security.ProtectionDomain;

/**
 * Adds the finagle/exception hook after apply(Object) of Service$$anon$5 and reports no hooks of
 * its own. Once that class has been rewritten, the agent is told to follow the twitter Local for
 * the class's loader.
 */
public class FinagleServiceTransformer extends SingleClassTransformer {
	public static String CLASS = "com.twitter.finagle.Service$$anon$5";

	/**
	 * METHOD and RETURN together pick the apply overload whose return type is
	 * com.twitter.util.Future.
	 */
	public static String METHOD = "apply(java.lang.Object)";
	public static String RETURN = "com.twitter.util.Future";

	public FinagleServiceTransformer() {
		super(CLASS);
	}

	public String[] getHooks() {
		return new String[] {};
	}

	/**
	 * Finagle is first seen here, when Service.mk is first used: from then on, transactions
	 * follow a com.twitter.util.Local.
	 */
	@Override
	public byte[] transform(final ClassLoader loader, final String classFile, final Class<?> redefined,
			final ProtectionDomain domain, final byte[] bytes) {
		// A null result means no transformation was made. Only a rewrite that succeeds makes the
		// agent follow the Local for this loader.
		final byte[] transformed = super.transform(loader, classFile, redefined, domain, bytes);
		if (transformed != null) {
			Agent.getInstance().followTwitterLocal(loader);
		}
		return transformed;
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		insertHookAfter(getMethod(klass, METHOD, RETURN), "finagle/exception");
	}
}
