/*
 * Configures the prepared-statement hooks for com.mysql.jdbc.PreparedStatement. It reads the SQL
 * from the originalSql field and the connection ID from the statement's own connectionId field,
 * with mysql as the dialect.
 */
package com.minezo.app_protect.transformers;

/**
 * Transformer for com.mysql.jdbc.PreparedStatement.
 */
public class MySqlPreparedStatementTransformer extends JdbcPreparedStatementTransformer {

	public MySqlPreparedStatementTransformer() {
		super("com.mysql.jdbc.PreparedStatement");
	}

	@Override
	protected String getSqlQueryHookCode() {
		return "originalSql";
	}

	@Override
	protected String getConnectionIdHookCode() {
		return "$0.connectionId";
	}

	@Override
	protected String getDbDialect() {
		return "mysql";
	}
}
