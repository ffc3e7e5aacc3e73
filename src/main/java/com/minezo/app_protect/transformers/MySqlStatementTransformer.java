/*
 * Configures the statement hooks for com.mysql.jdbc.StatementImpl, taking the connection ID from
 * the statement's connectionId field and reporting mysql as the dialect.
 */
package com.minezo.app_protect.transformers;

/**
 * Transformer for com.mysql.jdbc.StatementImpl.
 */
public class MySqlStatementTransformer extends JdbcStatementTransformer {

	public MySqlStatementTransformer() {
		super("com.mysql.jdbc.StatementImpl");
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
