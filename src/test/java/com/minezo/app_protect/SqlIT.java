/*
 * Loads JDBC drivers from jars in drivers.dir, each through its own class loader. Each driver runs
 * the same sequence while stderr is captured: create, insert with bound values, a blocked drop,
 * then a real drop. check asserts the sql_execute hook lines for each driver. The test then
 * asserts that the agent logged a "Transformed" line for every class in TRANSFORMED and no
 * transform failure. MySQL settings come from system properties, with defaults.
 */
package com.minezo.app_protect;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * JDBC drivers, each in a class loader of its own, under the agent (log level DEBUG, so that
 * each transform is logged). MySQL is the MariaDB server that .ci/run starts.
 */
class SqlIT {
    /**
     * The Oracle classes are only loaded, never run; the lowercase hsqldb names are the ones used
     * by the 1.8 driver.
     */
    static final String[] TRANSFORMED = {
        "org.h2.jdbc.JdbcStatement", "org.h2.jdbc.JdbcPreparedStatement",
        "org.hsqldb.jdbc.JDBCStatement", "org.hsqldb.jdbc.JDBCPreparedStatement",
        "org.hsqldb.jdbc.jdbcStatement", "org.hsqldb.jdbc.jdbcPreparedStatement",
        "com.mysql.cj.jdbc.StatementImpl", "com.mysql.cj.jdbc.ClientPreparedStatement",
        "com.mysql.jdbc.StatementImpl", "com.mysql.jdbc.PreparedStatement", "com.mysql.jdbc.Statement",
        "oracle.jdbc.driver.OracleStatement", "oracle.jdbc.driver.OraclePreparedStatement",
    };

    /** Where MySQL is: host:port, database, user and password, from -Dmysql.* settings. */
    static final String MYSQL_ADDRESS = setting("host", "localhost") + ":" + setting("port", "3306");
    static final String DATABASE = setting("database", "app_protect");
    static final String USER = setting("user", "app_protect");
    static final String PASSWORD = setting("password", "app_protect");

    /**
     * Reads -Dmysql.<name>, falling back to value; e.g. with no -Dmysql.port, the port is "3306".
     */
    static String setting(String name, String value) {
        return System.getProperty("mysql." + name, value);
    }

    static ClassLoader loader(String jar) throws Exception {
        URL url = Paths.get(System.getProperty("drivers.dir"), jar).toUri().toURL();
        // A separate loader per jar lets mysql51.jar and mysql50.jar each supply their own
        // com.mysql.jdbc.Driver.
        return new URLClassLoader(new URL[] { url });
    }

    static Connection connect(String jar, String driver, String url, String user, String password) throws Exception {
        Properties properties = new Properties();
        properties.put("user", user);
        properties.put("password", password);
        // The driver is built and connected directly, without DriverManager, so each URL goes to
        // the driver from the given jar.
        return ((Driver) loader(jar).loadClass(driver).getDeclaredConstructor().newInstance()).connect(url, properties);
    }

    @Test
    void statementsGiveSqlExecuteWithTheSqlTheDialectAndTheBoundValues() throws Exception {
        String mysql = "jdbc:mysql://" + MYSQL_ADDRESS + "/" + DATABASE;
        // Every statement below runs inside this transaction, which is removed once the drivers
        // are done.
        Agent.getInstance().getTransactionRegistry().set(new Transaction("sql"));
        // The agent's transform log lines appear on stderr, which stderrOf captures while the
        // block runs.
        String log = HookLog.stderrOf(() -> {
            check(connect("h2.jar", "org.h2.Driver", "jdbc:h2:mem:it", "sa", ""), "h2", 1);
            check(connect("hsqldb2.jar", "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:it", "SA", ""), "hsql", 2);
            check(connect("hsqldb18.jar", "org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:it", "sa", ""), "hsql", 3);
            check(connect("mysql8.jar", "com.mysql.cj.jdbc.Driver", mysql, USER, PASSWORD), "mysql", 4);
            check(connect("mysql51.jar", "com.mysql.jdbc.Driver", mysql + "?useSSL=false", USER, PASSWORD), "mysql", 5);
            check(connect("mysql50.jar", "com.mysql.jdbc.Driver", mysql, USER, PASSWORD), "mysql", 6);
            // No Oracle server runs here: loading the classes shows that their hooks are inserted.
            Class.forName("oracle.jdbc.driver.OraclePreparedStatement", false, loader("ojdbc6.jar"));
        });
        Agent.getInstance().getTransactionRegistry().remove();
        // The whole captured log is printed if the assertion fails.
        assertFalse(log.contains("Failed to transform") || log.contains("Hook sql"), log);
        for (String name : TRANSFORMED) {
            assertTrue(log.contains("Transformed " + name), name);
        }
    }

    static void check(Connection connection, String dialect, int n) throws Exception {
        HookLog log = new HookLog();
        // n gives each driver its own table, since the three MySQL drivers share one database.
        String table = "app_protect_it" + n;
        // Declaring connection as a resource makes the try close it too, after the statement.
        try (Connection closing = connection; Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE " + table + " (a INT, b VARCHAR(20))");
            try (PreparedStatement prepared = connection.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
                prepared.setInt(1, 42);
                prepared.setString(2, "bound");
                prepared.executeUpdate();
            }
            // The statement naming "attack" is blocked by an OverrideResponseError from execute,
            // yet it still logs a sql_execute line. That makes four lines: create, insert, blocked
            // drop, drop.
            assertThrows(OverrideResponseError.class, () -> statement.execute("DROP TABLE attack"));
            statement.execute("DROP TABLE " + table);
        }
        List<String> lines = log.lines().stream().filter(line -> line.contains("\"hook\":\"sql_execute\""))
            .collect(Collectors.toList());
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("\"sql\":\"CREATE TABLE " + table), lines.get(0));
        String insert = lines.get(1);
        assertTrue(insert.contains("\"sql\":\"INSERT INTO " + table + " VALUES (?, ?)\""), insert);
        // Bound values are keyed by parameter index and logged as strings, so setInt(1, 42)
        // appears as "1":"42".
        assertTrue(insert.contains("\"dialect\":\"" + dialect + "\",\"params\":{\"1\":\"42\",\"2\":\"bound\"}"), insert);
    }
}
