package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtConstructor;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Inserts the file_io hook before the FileInputStream constructor that takes a File. The hook
 * receives java.io.FileInputStream.<init> as its method name. getRetransformClasses names
 * FileInputStream.class so that this class can be retransformed.
 */
public class FileInputStreamTransformer extends SingleClassTransformer {
	final private static String CLASS = "java.io.FileInputStream";

	public FileInputStreamTransformer() {
		super(CLASS);
	}

	public Class[] getRetransformClasses() {
		return new Class[]{FileInputStream.class};
	}

	public String[] getHooks() {
		return new String[] { "file_io" };
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		final Map<String, String> args = new HashMap<>();
		args.put("method", "java.io.FileInputStream.<init>");
		// Only the single-argument java.io.File constructor is hooked. getDeclaredConstructor
		// throws NotFoundException if no such constructor exists.
		final CtConstructor constructor = klass.getDeclaredConstructor(new CtClass[] {
			classPool.get("java.io.File") });

		insertHookBefore(constructor, "file_io", args);
	}
}
