/*
 * Binds the generic statement hooks to com.mysql.jdbc.Statement, using the statement's own
 * connectionId field as the connection ID and mysql as the dialect.
 */
package com.minezo.app_protect.transformers;

/**
 * Transformer for com.mysql.jdbc.Statement.
 */
public class MySql50StatementTransformer extends JdbcStatementTransformer {

	public MySql50StatementTransformer() {
		super("com.mysql.jdbc.Statement");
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
