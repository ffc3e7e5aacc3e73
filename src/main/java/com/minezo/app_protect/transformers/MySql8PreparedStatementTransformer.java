/*
 * Configures the prepared-statement hooks for ClientPreparedStatement. The SQL text comes from
 * casting the query field to PreparedQuery and calling getOriginalSql, the connection ID is the
 * connection field's hashCode, and the dialect is mysql.
 */
package com.minezo.app_protect.transformers;

/**
 * Transformer for com.mysql.cj.jdbc.ClientPreparedStatement.
 */
public class MySql8PreparedStatementTransformer extends JdbcPreparedStatementTransformer {

	public MySql8PreparedStatementTransformer() {
		super("com.mysql.cj.jdbc.ClientPreparedStatement");
	}

	@Override
	protected String getSqlQueryHookCode() {
		return "((com.mysql.cj.PreparedQuery) query).getOriginalSql()";
	}

	@Override
	protected String getConnectionIdHookCode() {
		return "connection.hashCode()";
	}

	@Override
	protected String getDbDialect() {
		return "mysql";
	}
}
