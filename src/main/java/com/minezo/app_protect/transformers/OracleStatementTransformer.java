/*
 * Configures the statement hooks for oracle.jdbc.driver.OracleStatement, using the hashCode of the
 * statement's connection field as the connection ID and oracle as the dialect.
 */
package com.minezo.app_protect.transformers;

/**
 * Transformer for oracle.jdbc.driver.OracleStatement.
 */
public class OracleStatementTransformer extends JdbcStatementTransformer {

	public OracleStatementTransformer() {
		super("oracle.jdbc.driver.OracleStatement");
	}

	@Override
	protected String getConnectionIdHookCode() {
		return "$0.connection.hashCode()";
	}

	@Override
	protected String getDbDialect() {
		return "oracle";
	}
}
