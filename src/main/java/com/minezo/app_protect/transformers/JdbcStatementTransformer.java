/*
 * Instruments a plain JDBC statement class so that each of its String-taking execute, executeQuery
 * and executeUpdate overloads runs an sql_execute hook before it starts. Every hooked signature
 * has the SQL text as its first parameter, so the hook reads it as $1. Subclasses supply the
 * connection-ID expression and the dialect name.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.LogLevel;
import com.minezo.app_protect.Logger;
import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract transformer for classes that implement java.sql.Statement
 */
public abstract class JdbcStatementTransformer extends SingleClassTransformer {

	private static final Logger logger = Logger.getLogger(JdbcStatementTransformer.class.getName());

	public JdbcStatementTransformer(String className) {
		super(className);
	}

	/**
	 * Returns the code that computes the connection ID hash code.
	 * @return the code that computes the connection ID hash code.
	 */
	protected abstract String getConnectionIdHookCode();

	/**
	 * Returns the database dialect
	 * @return the database dialect
	 */
	protected abstract String getDbDialect();

	@Override
	public String[] getHooks() {
		return new String[] { "sql_execute" };
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		insertSqlExecuteHook(klass, "execute(java.lang.String)");
		insertSqlExecuteHook(klass, "executeUpdate(java.lang.String)");
		insertSqlExecuteHook(klass, "executeQuery(java.lang.String)");
		insertSqlExecuteHook(klass, "execute(java.lang.String,int)");
		insertSqlExecuteHook(klass, "execute(java.lang.String,int[])");
		insertSqlExecuteHook(klass, "execute(java.lang.String,java.lang.String[])");
		insertSqlExecuteHook(klass, "executeUpdate(java.lang.String,int)");
		insertSqlExecuteHook(klass, "executeUpdate(java.lang.String,int[])");
		insertSqlExecuteHook(klass, "executeUpdate(java.lang.String,java.lang.String[])");
	}
	
	/**
	 * A missing overload returns early after a debug log, so one absent signature does not stop
	 * the remaining calls in transformClass.
	 */
	private void insertSqlExecuteHook(CtClass klass, String methodDescription) throws CannotCompileException {
		CtMethod method = getMethodOrNull(klass, methodDescription);
		if (method == null) {
			logger.log(LogLevel.DEBUG, className + "." + methodDescription + " not found to insert sql_execute hook");
			return;
		}
		Map<String, String> args = new HashMap<String, String>();
		args.put("sql", "$1");
		args.put("connectionId", getConnectionIdHookCode());
		// Plain statements have no bound parameters, so the hook gets a new empty map at each
		// call, the same map type the prepared-statement transformer passes.
		args.put("params", "new java.util.HashMap()");
		args.put("dbDialect", getDbDialect());
		insertHookBefore(method, "sql_execute", args);
	}
}
