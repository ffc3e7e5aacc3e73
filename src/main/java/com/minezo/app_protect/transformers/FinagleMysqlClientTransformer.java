package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Instruments the Finagle MySQL StdClient class under either of two package names. After
 * prepare(String) returns, it stores a Query holding the SQL and the client's hash code, keyed by
 * prepare's result, in the shared Query cache. Before query(String) it runs the sql_execute hook
 * with the SQL, the connection id and the mysql dialect.
 */
public class FinagleMysqlClientTransformer extends Transformer {
	public String[] getHooks() {
		return new String[]{
			"sql_execute"
		};
	}

	protected boolean shouldTransform(final String classFile) {
		return classFile.equals("com/twitter/finagle/exp/mysql/StdClient") ||
			classFile.equals("com/twitter/finagle/mysql/StdClient");
	}

	protected boolean shouldTransform(final CtClass klass) {
		return true; // classFile implies CtClass
	}

	protected void transformClass(final CtClass klass)
		throws CannotCompileException, NotFoundException {
		// $_ is what prepare returns, $1 is the SQL and $0 is the client. The connection id is
		// stored as a string of the client's hashCode().
		getMethod(klass, "prepare(java.lang.String)").insertAfter(
			"com.minezo.app_protect.sqli.Query.push($_, new com.minezo.app_protect.sqli.Query($1, String.valueOf($0.hashCode())));");

		// Transform the query
		final Map<String, String> args = new HashMap<>();
		args.put("sql", "$1");
		args.put("connectionId", "$0.hashCode()");
		// query(String) takes only raw SQL, so params is an empty map.
		args.put("params", "new java.util.HashMap()");
		args.put("dbDialect", "mysql");
		insertHookBefore(getMethod(klass, "query(java.lang.String)"), "sql_execute", args);
	}
}
