/*
 * Integration test of a Finagle HTTP server on a loopback port whose service queries the database
 * through Finagle's MySQL client. Each test sends real requests and reads the agent's hook log
 * through HookLog, taking a mark first so that only its own lines count. The service runs a plain
 * SELECT and then a prepared one bound to the name parameter, and answers with a redirect; /fail
 * returns a failed future. The tests check that the SQL, redirect and exception hooks land on the
 * request's transaction, how a block is answered, and that a separately loaded finagle-mysql jar
 * is transformed.
 */
package com.minezo.app_protect;

import static org.junit.jupiter.api.Assertions.*;

import com.twitter.finagle.Http;
import com.twitter.finagle.ListeningServer;
import com.twitter.finagle.Service;
import com.twitter.finagle.exp.Mysql;
import com.twitter.finagle.exp.mysql.Client;
import com.twitter.finagle.exp.mysql.Parameter$;
import com.twitter.finagle.exp.mysql.Result;
import com.twitter.finagle.http.Request;
import com.twitter.finagle.http.Response;
import com.twitter.finagle.http.Status;
import com.twitter.util.Await;
import com.twitter.util.Future;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scala.collection.JavaConverters;
import scala.runtime.AbstractFunction1;

/**
 * A Finagle 6.31 HTTP server under the agent, whose service queries MariaDB through Finagle's
 * MySQL client.
 */
class FinagleIT {
    static Client client;
    static ListeningServer server;

    @BeforeAll
    static void start() {
        // The database address, credentials and name come from SqlIT, so both tests use the same
        // database.
        client = Mysql.client().withCredentials(SqlIT.USER, SqlIT.PASSWORD).withDatabase(SqlIT.DATABASE)
            .newRichClient(SqlIT.MYSQL_ADDRESS);
        // Port 0 lets the system pick a free port; get reads the chosen one back through
        // boundAddress.
        server = Http.serve(new InetSocketAddress("127.0.0.1", 0), Service.mk(new AbstractFunction1<Request, Future<Response>>() {
            @Override
            public Future<Response> apply(Request request) {
                if (request.path().equals("/fail")) {
                    // The /fail test expects a 500 and an exception hook from this failed future.
                    return Future.exception(new IllegalStateException("boom"));
                }
                return client.query("SELECT 1").flatMap(new AbstractFunction1<Result, Future<Result>>() {
                    @Override
                    public Future<Result> apply(Result result) {
                        // The name parameter, "bound" by default, is passed as the first statement
                        // parameter, which the SQL hook logs as params {"1": ...}.
                        return client.prepare("SELECT ?").apply(JavaConverters.asScalaBufferConverter(
                            Arrays.asList(Parameter$.MODULE$.unsafeWrap(request.getParam("name", "bound")))).asScala());
                    }
                }).map(new AbstractFunction1<Result, Response>() {
                    @Override
                    public Response apply(Result result) {
                        // Every successful query answers 302 to /elsewhere, which the redirect
                        // hook reports.
                        Response response = Response.apply(Status.Found());
                        response.headerMap().set("Location", "/elsewhere");
                        return response;
                    }
                });
            }
        }));
    }

    @AfterAll
    static void stop() throws Exception {
        // The server closes first, then the client, each awaited.
        Await.result(server.close());
        Await.result(client.close());
    }

    static int get(String path) throws Exception {
        return HookLog.get(((InetSocketAddress) server.boundAddress()).getPort(), path);
    }

    @Test
    void aServiceGivesItsQueriesAndRedirectOnTheRequestsTransaction() throws Exception {
        // The mark is taken before the request, so lines from earlier tests are skipped.
        HookLog log = new HookLog();
        assertEquals(302, get("/query"));
        // Group 1 of a hook line is its transaction id; each hook checked below must carry the id
        // that the request started with, even when it ran in a future's callback.
        String transaction = HookLog.part(log.line("http_request_start"), 1);
        String query = log.lines().stream().filter(l -> l.contains("\"sql\":\"SELECT 1\"")).findFirst().orElseThrow();
        assertTrue(query.contains("\"dialect\":\"mysql\""), query);
        assertEquals(transaction, HookLog.part(query, 1));
        String prepared = log.lines().stream().filter(l -> l.contains("\"sql\":\"SELECT ?\"")).findFirst().orElseThrow();
        // The prepared statement's first parameter is keyed "1" and holds its bound value.
        assertTrue(prepared.contains("\"params\":{\"1\":\"bound\"}"), prepared);
        assertEquals(transaction, HookLog.part(prepared, 1));
        assertTrue(log.line("redirect").contains("\"url\":\"/elsewhere\""));
        assertEquals(transaction, HookLog.part(log.line("redirect"), 1));
    }

    @Test
    void aFailedFutureGivesTheException() throws Exception {
        HookLog log = new HookLog();
        assertEquals(500, get("/fail"));
        String exception = log.line("exception");
        assertTrue(exception.contains("\"class\":\"java.lang.IllegalStateException\",\"message\":\"boom\""), exception);
        assertEquals(HookLog.part(log.line("http_request_start"), 1), HookLog.part(exception, 1));
    }

    @Test
    void aRequestCarryingTheBlockTextGets403() throws Exception {
        // The block text in the raw query is seen by the request start hook, which answers 403.
        assertEquals(403, get("/query?name=attack"));
    }

    @Test
    void aBlockInTheServicesCallbackIsNoException() throws Exception {
        HookLog log = new HookLog();
        // The escaped query keeps the block text out of the raw URI, so the request goes through.
        // The logged parameter, as the next line checks, still holds the block text, and the block
        // inside the service's callback gives 500 with no exception hook.
        assertEquals(500, get("/query?name=att%61ck"));
        assertTrue(log.lines().stream().anyMatch(l -> l.contains("\"1\":\"attack\"")), log.lines().toString());
        assertFalse(log.hooks().contains("exception"), log.hooks().toString());
    }

    @Test
    void finagleMysql641IsInstrumentedToo() throws Exception {
        // Class.forName with initialize set to false only loads each class; the agent's stderr log
        // then shows whether it was transformed.
        ClassLoader loader = SqlIT.loader("finagle-mysql-6.41.jar");
        String log = HookLog.stderrOf(() -> {
            Class.forName("com.twitter.finagle.mysql.StdClient", false, loader);
            Class.forName("com.twitter.finagle.mysql.StdClient$$anon$3", false, loader);
        });
        assertFalse(log.contains("Failed to transform"), log);
        // The newline makes this match StdClient alone, not the line about StdClient$$anon$3.
        assertTrue(log.contains("Transformed com.twitter.finagle.mysql.StdClient\n"), log);
        assertTrue(log.contains("Transformed com.twitter.finagle.mysql.StdClient$$anon$3"), log);
    }
}
