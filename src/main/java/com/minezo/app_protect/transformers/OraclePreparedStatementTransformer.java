package com.minezo.app_protect.transformers;

/**
 * Transformer for oracle.jdbc.driver.OraclePreparedStatement.
 */
public class OraclePreparedStatementTransformer extends JdbcPreparedStatementTransformer {

	public OraclePreparedStatementTransformer() {
		super("oracle.jdbc.driver.OraclePreparedStatement");
	}

	@Override
	protected String getSqlQueryHookCode() {
		// The original SQL is taken from the sqlObject field of the statement.
		return "sqlObject.getOriginalSql()";
	}

	@Override
	protected String getConnectionIdHookCode() {
		// The hash code of the connection field serves as the ID, as in the Oracle statement
		// transformer.
		return "$0.connection.hashCode()";
	}

	@Override
	protected String getDbDialect() {
		return "oracle";
	}
}
