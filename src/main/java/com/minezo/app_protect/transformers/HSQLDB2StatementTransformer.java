/*
 * Adapts the JDBC statement transformer to HSQLDB's JDBCStatement. The connection id comes from
 * the connection field's hash code and the dialect is hsql.
 */
package com.minezo.app_protect.transformers;

public class HSQLDB2StatementTransformer extends JdbcStatementTransformer {
	public HSQLDB2StatementTransformer() {
		super("org.hsqldb.jdbc.JDBCStatement");
	}

	@Override
	protected String getConnectionIdHookCode() {
		return "$0.connection.hashCode()";
	}

	@Override
	protected String getDbDialect() {
		return "hsql";
	}
}
