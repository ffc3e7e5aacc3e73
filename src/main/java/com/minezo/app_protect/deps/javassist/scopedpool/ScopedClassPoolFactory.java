package com.minezo.app_protect.deps.javassist.scopedpool;

import com.minezo.app_protect.deps.javassist.ClassPool;

/**
 * Creates new ScopedClassPool instances.
 */
public interface ScopedClassPoolFactory {
		
	/**
	 * Creates a new ScopedClassPool instance.
	 * 
	 * @param classLoader ClassLoader to make pool out of
	 * @param src the main ClassPool that classes will be derived from
	 * @param repository that the returned pool will report to.
	 * @return a ScopedClassPool instance
	 */
	ScopedClassPool create(ClassLoader classLoader, ClassPool src, ScopedClassPoolRepository repository);
	/**
	 * Same as the other create, but without a class loader argument.
	 */
	ScopedClassPool create(ClassPool src,ScopedClassPoolRepository repository);
}
