package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Instruments StdClient$$anon$3 from Finagle's MySQL client under either package name. The
 * finagle/sql_execute hook runs before its apply(scala.collection.Seq) method, and sql_execute is
 * the hook it reports.
 */
public class FinagleMysqlPreparedStatementTransformer extends Transformer {
	public String[] getHooks() {
		return new String[] {
			"sql_execute"
		};
	}

	protected boolean shouldTransform(final String classFile) {
		return classFile.equals("com/twitter/finagle/exp/mysql/StdClient$$anon$3") ||
			classFile.equals("com/twitter/finagle/mysql/StdClient$$anon$3");
	}

	protected boolean shouldTransform(final CtClass klass) {
		return true; // classFile implies CtClass
	}

	protected void transformClass(final CtClass klass)
		throws CannotCompileException, NotFoundException {
		final Map<String, String> args = new HashMap<>();
		// The template gets the class's package name, which is different for the two class names
		// matched above.
		args.put("package", klass.getPackageName());

		insertHookBefore(getMethod(klass, "apply(scala.collection.Seq)"), "finagle/sql_execute", args);
	}
}
