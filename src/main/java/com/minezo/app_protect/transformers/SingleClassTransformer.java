package com.minezo.app_protect.transformers;

/**
 * A transformer of one class, named with dots.
 */
public abstract class SingleClassTransformer extends Transformer {
	protected final String className;

	public SingleClassTransformer(final String className) {
		this.className = className;
	}

	@Override
	protected boolean shouldTransform(final String classFile) {
		// classFile uses slashes: "java.io.FileInputStream" is compared as
		// "java/io/FileInputStream".
		return classFile.equals(this.className.replace('.', '/'));
	}
}
