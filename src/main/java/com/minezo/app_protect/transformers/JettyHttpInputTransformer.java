package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

public class JettyHttpInputTransformer extends AbstractRequestInputTransformer {
	private static final String CLASS = "org.eclipse.jetty.server.HttpInput";

	public JettyHttpInputTransformer() {
		super(CLASS);
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		CtMethod m = getMethod(klass, "read(byte[],int,int)");
		// $_ is the return value of read, so this copies only the bytes actually filled, from
		// offset $2 to $2 + $_. At end of stream ($_ == -1) the template does not evaluate it.
		insertHook(m, "java.util.Arrays.copyOfRange($1, $2, $2 + $_)");
	}
}
