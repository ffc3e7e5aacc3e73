/*
 * Targets the lower-case class org.hsqldb.jdbc.jdbcStatement, with the connection id taken from
 * the connection field's hash code and hsql as the dialect.
 */
package com.minezo.app_protect.transformers;

public class HSQLDBStatementTransformer extends JdbcStatementTransformer {

    public HSQLDBStatementTransformer() {
        super("org.hsqldb.jdbc.jdbcStatement");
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
