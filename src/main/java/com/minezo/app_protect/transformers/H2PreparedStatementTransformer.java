/*
 * Supplies the H2 details to the JDBC prepared statement transformer. The SQL comes from the
 * sqlStatement field, the connection id from the hash code of conn, and the dialect is h2.
 */
package com.minezo.app_protect.transformers;

public class H2PreparedStatementTransformer extends JdbcPreparedStatementTransformer {
	public H2PreparedStatementTransformer() {
		super("org.h2.jdbc.JdbcPreparedStatement");
	}

	@Override
	protected String getSqlQueryHookCode() {
		return "$0.sqlStatement";
	}

	@Override
	protected String getConnectionIdHookCode() {
		return "$0.conn.hashCode()";
	}

	@Override
	protected String getDbDialect() {
		return "h2";
	}
}
