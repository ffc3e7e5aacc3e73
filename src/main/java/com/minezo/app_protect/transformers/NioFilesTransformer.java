/*
 * Runs a file_io hook at the start of three java.nio.file.Files methods, passing the method's
 * qualified name. getRetransformClasses returns Files.class, so the already-loaded class is named
 * for retransformation as well as being matched by its class name.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class NioFilesTransformer extends SingleClassTransformer {
	private static final String CLASS = "java.nio.file.Files";

	public NioFilesTransformer() {
		super(CLASS);
	}

	@Override
	public String[] getHooks() {
		return new String[] { "file_io" };
	}

	@Override
	public Class[] getRetransformClasses() {
		return new Class[] {
			Files.class
		};
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		transformMethod(klass, "readAllBytes", "java.nio.file.Path");
		transformMethod(klass, "newInputStream", "java.nio.file.Path,java.nio.file.OpenOption[]");
		transformMethod(klass, "newOutputStream", "java.nio.file.Path,java.nio.file.OpenOption[]");
	}

	private void transformMethod(CtClass klass, String method, String arguments) throws CannotCompileException, NotFoundException {
		Map<String, String> args = new HashMap<String, String>();
		// Only the name is included, e.g. readAllBytes becomes java.nio.file.Files.readAllBytes;
		// argument types are left out.
		args.put("method", "java.nio.file.Files." + method);
		// The descriptor joins the name and the argument list, e.g.
		// newInputStream(java.nio.file.Path,java.nio.file.OpenOption[]), which selects the varargs
		// overload by its array type.
		insertHookBefore(getMethod(klass, String.format("%s(%s)", method, arguments)),
			"file_io", args);
	}
}
