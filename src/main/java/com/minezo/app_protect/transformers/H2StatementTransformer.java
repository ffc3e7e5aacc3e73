/*
 * Adapts the JDBC statement transformer to H2's JdbcStatement, using the conn field's hash code as
 * the connection id and h2 as the dialect.
 */
package com.minezo.app_protect.transformers;

public class H2StatementTransformer extends JdbcStatementTransformer {
	public H2StatementTransformer() {
		super("org.h2.jdbc.JdbcStatement");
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
