package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtConstructor;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Inserts the file_io hook before the FileOutputStream constructor taking a File and a boolean,
 * with java.io.FileOutputStream.<init> passed as the method name. FileOutputStream.class is
 * offered for retransformation.
 */
public class FileOutputStreamTransformer extends SingleClassTransformer {
	final private static String CLASS = "java.io.FileOutputStream";

	public FileOutputStreamTransformer() {
		super(CLASS);
	}

	public String[] getHooks() {
		return new String[]{"file_io"};
	}

	@Override
	public Class[] getRetransformClasses() {
		return new Class[]{FileOutputStream.class};
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		final Map<String, String> args = new HashMap<>();
		args.put("method", "java.io.FileOutputStream.<init>");
		// classPool.get("boolean") resolves the primitive type, so the lookup matches the (File,
		// boolean) signature exactly. A NotFoundException is thrown if it is missing.
		final CtConstructor constructor = klass.getDeclaredConstructor(
			new CtClass[]{classPool.get("java.io.File"), classPool.get("boolean")});

		insertHookBefore(constructor, "file_io", args);
	}
}
