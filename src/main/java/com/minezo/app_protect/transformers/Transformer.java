package com.minezo.app_protect.transformers;

import com.minezo.app_protect.Agent;
import com.minezo.app_protect.LogLevel;
import com.minezo.app_protect.Logger;
import com.minezo.app_protect.Transaction;
import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.ClassClassPath;
import com.minezo.app_protect.deps.javassist.ClassPool;
import com.minezo.app_protect.deps.javassist.CtBehavior;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.LoaderClassPath;
import com.minezo.app_protect.deps.javassist.NotFoundException;
import com.minezo.app_protect.deps.javassist.bytecode.Descriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

/**
 * Rewrites the classes it selects as they load, inserting hook code rendered from HookTemplates.
 * A transform that fails is logged, and the class loads unchanged.
 */
public abstract class Transformer implements ClassFileTransformer {
	private static final Logger logger = Logger.getLogger(Transformer.class.getName());

	/**
	 * The pool of the class being transformed: it sees the defining loader's classes, the JDK's
	 * and the agent's.
	 */
	protected ClassPool classPool;

	/**
	 * Returns the names of the hooks that this transformer inserts.
	 */
	public abstract String[] getHooks();

	/**
	 * Returns the classes, loaded before the agent starts, that must be retransformed.
	 */
	public Class[] getRetransformClasses() {
		// By default, nothing is retransformed.
		return new Class[0];
	}

	/**
	 * Selects a class by its slash-separated name, before it is parsed.
	 */
	protected abstract boolean shouldTransform(final String classFile);

	protected boolean shouldTransform(final CtClass klass) {
		return true;
	}

	protected abstract void transformClass(final CtClass klass) throws CannotCompileException, NotFoundException;

	/**
	 * Synchronized because classPool is an instance field the helpers read, so one transformer
	 * handles one class at a time.
	 */
	@Override
	public synchronized byte[] transform(final ClassLoader loader, final String classFile, final Class<?> redefined,
			final ProtectionDomain domain, final byte[] bytes) {
		// Classes without a name, and the agent's own classes, are never rewritten. The name
		// filter runs before any parsing.
		if (classFile == null || classFile.startsWith("com/minezo/app_protect/") || !shouldTransform(classFile)) {
			return null;
		}
		// The agent's own reads while transforming (class files, templates) set off no hook.
		final Transaction transaction = Agent.getInstance().getTransactionRegistry().get();
		// The earlier flag is kept, so that finally puts it back even after a failure or a nested
		// transform.
		final boolean ignoredHooks = transaction != null && transaction.ignoreHooks();
		try {
			// A new pool for every class, without the system path. Classes resolve through the
			// defining loader, or, for the bootstrap loader (null), through the agent's own
			// loader.
			this.classPool = new ClassPool(false);
			if (loader != null) {
				this.classPool.appendClassPath(new LoaderClassPath(loader));
			}
			this.classPool.appendClassPath(new ClassClassPath(Transformer.class));
			final CtClass klass = this.classPool.makeClass(new ByteArrayInputStream(bytes));
			if (!shouldTransform(klass)) {
				return null;
			}
			transformClass(klass);
			logger.log(LogLevel.DEBUG, "Transformed {0}", klass.getName());
			// New bytes are returned only once transformClass has finished. Null tells the JVM to
			// keep the class as it was.
			return klass.toBytecode();
		} catch (Throwable e) {
			logger.log(LogLevel.WARN, "Failed to transform {0}", classFile, e);
			return null;
		} finally {
			// Cleared so that neither the pool nor its classes are held between transforms.
			this.classPool = null;
			if (transaction != null) {
				transaction.setIgnoreHooks(ignoredHooks);
			}
		}
	}

	/**
	 * Finds a method declared by the class from its name and parameter types, as in
	 * "read(byte[],int,int)"; spaces are ignored.
	 */
	protected CtMethod getMethod(final CtClass klass, final String description) throws NotFoundException {
		return getMethod(klass, description, null);
	}

	/**
	 * Like {@link #getMethod(CtClass, String)}, for the overload that returns the named type.
	 */
	protected CtMethod getMethod(final CtClass klass, final String description, final String returnType)
			throws NotFoundException {
		// getLongName has no spaces, as in "java.io.FileInputStream.read(byte[],int,int)".
		final String longName = klass.getName() + "." + description.replace(" ", "");
		for (CtMethod method : klass.getDeclaredMethods()) {
			if (method.getLongName().equals(longName)
					&& (returnType == null || method.getSignature().endsWith(")" + Descriptor.of(returnType)))) {
				return method;
			}
		}
		// Only declared methods are searched, so an inherited method that is not overridden here
		// is not found.
		throw new NotFoundException(longName);
	}

	protected CtMethod getMethodOrNull(final CtClass klass, final String description) {
		try {
			return getMethod(klass, description);
		} catch (NotFoundException e) {
			return null;
		}
	}

	protected void insertHookBefore(final CtBehavior method, final String hook) throws CannotCompileException {
		insertHookBefore(method, hook, null);
	}

	protected void insertHookBefore(final CtBehavior method, final String hook, final Map<String, String> args)
			throws CannotCompileException {
		// In a constructor, javassist inserts this code after the super or this call.
		method.insertBefore(render(hook, args));
	}

	protected void insertHookAfter(final CtBehavior method, final String hook) throws CannotCompileException {
		insertHookAfter(method, hook, null);
	}

	protected void insertHookAfter(final CtBehavior method, final String hook, final Map<String, String> args)
			throws CannotCompileException {
		// Runs only on a normal return; $_ holds the result.
		method.insertAfter(render(hook, args));
	}

	/**
	 * Runs the hook when the method throws the given type; the exception is $e.
	 */
	protected void addHookInCatch(final CtBehavior method, final String exceptionType, final String hook,
			final Map<String, String> args) throws CannotCompileException, NotFoundException {
		// Reads classPool, so it works only while transformClass runs.
		method.addCatch(render(hook, args), this.classPool.get(exceptionType), "$e");
	}

	/**
	 * Runs the hook after the method, whether it returns or throws.
	 */
	protected void insertHookAsFinally(final CtBehavior method, final String hook, final Map<String, String> args)
			throws CannotCompileException {
		// With asFinally set, the code also runs when the method throws.
		method.insertAfter(render(hook, args), true);
	}

	private String render(final String hook, final Map<String, String> args) throws CannotCompileException {
		try {
			// A copy, since rendering adds to the map and callers reuse theirs.
			return new HookTemplate(hook).render(args == null ? null : new HashMap<String, String>(args));
		} catch (IOException e) {
			throw new CannotCompileException(e);
		}
	}
}
