/*
 * Configures the statement hooks for com.mysql.cj.jdbc.StatementImpl, using the connection field's
 * hashCode as the connection ID and mysql as the dialect.
 */
package com.minezo.app_protect.transformers;

/**
 * Transformer for com.mysql.cj.jdbc.StatementImpl.
 */
public class MySql8StatementTransformer extends JdbcStatementTransformer {

	public MySql8StatementTransformer() {
		super("com.mysql.cj.jdbc.StatementImpl");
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
