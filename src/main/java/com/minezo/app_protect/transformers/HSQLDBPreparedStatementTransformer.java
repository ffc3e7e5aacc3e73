/*
 * Uses the same settings as the JDBCPreparedStatement variant for the lower-case class
 * org.hsqldb.jdbc.jdbcPreparedStatement: the sql field for the query, the connection's hash code,
 * and hsql.
 */
package com.minezo.app_protect.transformers;

public class HSQLDBPreparedStatementTransformer extends JdbcPreparedStatementTransformer {

    public HSQLDBPreparedStatementTransformer() {
        super("org.hsqldb.jdbc.jdbcPreparedStatement");
    }

    @Override
    protected String getSqlQueryHookCode() {
        return "$0.sql";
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
