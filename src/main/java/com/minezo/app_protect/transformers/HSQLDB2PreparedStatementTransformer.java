/*
 * Supplies the details for HSQLDB's JDBCPreparedStatement. The SQL is read from the sql field, the
 * connection id is the connection field's hash code, and the dialect is hsql.
 */
package com.minezo.app_protect.transformers;

public class HSQLDB2PreparedStatementTransformer extends JdbcPreparedStatementTransformer {

	public HSQLDB2PreparedStatementTransformer() {
		super("org.hsqldb.jdbc.JDBCPreparedStatement");
	}

	@Override
	protected String getSqlQueryHookCode() {
		return "$0.sql";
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
