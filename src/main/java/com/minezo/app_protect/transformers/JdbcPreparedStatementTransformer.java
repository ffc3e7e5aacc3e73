/*
 * Instruments a JDBC prepared-statement class so that each parameter setter runs an sql_param hook
 * with its index and value, and each no-argument execute method runs an sql_execute hook before
 * the query. transformClass adds a per-instance map field first, then hooks the setters, then the
 * execute methods. The execute hooks receive that field as their params argument. Subclasses
 * supply the Javassist source expressions for the SQL text and the connection ID, plus the dialect
 * name, all of which become hook arguments.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.LogLevel;
import com.minezo.app_protect.Logger;
import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtField;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract transformer for classes that implement java.sql.PreparedStatement
 */
public abstract class JdbcPreparedStatementTransformer extends SingleClassTransformer {

	private static final Logger logger = Logger.getLogger(JdbcPreparedStatementTransformer.class.getName());

	public JdbcPreparedStatementTransformer(String className) {
		super(className);
	}

	/**
	 * Returns the code that fetches the SQL query string in transformClass()
	 * @return the code that fetches the SQL query string in transformClass()
	 */
	protected abstract String getSqlQueryHookCode();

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
		// The field is added before any hook is inserted because the execute hooks name
		// __trendAppProtectParams in their source, and Javassist compiles that source against the
		// class as it stands at that moment.
		klass.addField(CtField.make("private java.util.Map __trendAppProtectParams = new java.util.HashMap();", klass));
		// The boolean picks whether the hook sees the raw second argument or String.valueOf of it:
		// byte[] and the two String setters pass the value as is, while the others are converted,
		// so setInt(1, 42) yields the value "42".
		insertParamCode(klass, "setBytes", "byte[]", false);
		insertParamCode(klass, "setDate", "java.sql.Date", true);
		insertParamCode(klass, "setInt", "int", true);
		insertParamCode(klass, "setNString", "java.lang.String", false);
		insertParamCode(klass, "setObject", "java.lang.Object", true);
		insertParamCode(klass, "setString", "java.lang.String", false);
		insertParamCode(klass, "setTime", "java.sql.Time", true);
		insertParamCode(klass, "setTimestamp", "java.sql.Timestamp", true);
		insertParamCode(klass, "setURL", "java.net.URL", true);
		// Only the no-argument execute variants are hooked, since prepared statements already hold
		// their SQL; any variant the class lacks is logged at debug level and skipped.
		insertSqlExecuteHook(klass, "execute()");
		insertSqlExecuteHook(klass, "executeQuery()");
		insertSqlExecuteHook(klass, "executeUpdate()");
		insertSqlExecuteHook(klass, "executeBatch()");
	}
	
	private void insertSqlExecuteHook(CtClass klass, String methodDescription) throws CannotCompileException {
		CtMethod method = getMethodOrNull(klass, methodDescription);
		if (method == null) {
			logger.log(LogLevel.DEBUG, className + "." + methodDescription + " not found to insert sql_execute hook");
			return;
		}
		Map<String, String> args = new HashMap<String, String>();
		args.put("sql", getSqlQueryHookCode());
		args.put("connectionId", getConnectionIdHookCode());
		// This is the name of the field added in transformClass, so the hook evaluates it to the
		// current statement instance's own map.
		args.put("params", "__trendAppProtectParams");
		args.put("dbDialect", getDbDialect());
		insertHookBefore(method, "sql_execute", args);
	}

	private void insertParamCode(CtClass klass, String methodName, String paramType, boolean convertToString)
			throws CannotCompileException {
		// The setter is looked up by its full descriptor, e.g. setInt with paramType int gives
		// "setInt(int,int)"; in the hook, $1 and $2 are then the parameter index and the value.
		CtMethod method = getMethodOrNull(klass, methodName + "(int," + paramType + ")");
		if (method == null) {
			logger.log(LogLevel.DEBUG, "Method " + methodName + " is not present in " + className);
			return;
		}
		Map<String, String> args = new HashMap<String, String>();
		args.put("parameterIndex", "$1");
		if (convertToString) {
			args.put("value", "String.valueOf($2)");
		} else {
			args.put("value", "$2");
		}
		insertHookBefore(method, "sql_param", args);
	}

}
