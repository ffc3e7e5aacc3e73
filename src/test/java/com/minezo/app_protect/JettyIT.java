package com.minezo.app_protect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jetty 9.4 with a servlet, in the JVM that failsafe starts with the agent jar and the stand-in
 * (LIBAGENT_BLOCK=attack).
 */
class JettyIT {
    /**
     * Bound to port 0, so each request looks up the real port from its connector.
     */
    static Server server;
    /**
     * Never reset, so tests take a snapshot and compare against it rather than reading an absolute
     * count.
     */
    static int servletRuns;
    /**
     * Created in start and deleted in stop; both the /files requests and the check made outside
     * any request open it.
     */
    static File file;

    public static class TestServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            // Read before dispatch on every path, so values.length in the reply is the number of
            // "a" values, e.g. 2 for ?a=1&a=2.
            String[] values = request.getParameterValues("a");
            // Counted before the switch, so a run that redirects or throws still counts.
            servletRuns++;
            // Path info is what follows the /app mapping, e.g. "/echo" for /app/echo.
            switch (request.getPathInfo()) {
                case "/redirect":
                    response.sendRedirect("/elsewhere");
                    return;
                case "/fail":
                    throw new ServletException("boom");
                case "/files":
                    // Five different file APIs open the same file, in the order the file_io test
                    // expects. The first FileOutputStream appends, and Files.newOutputStream
                    // truncates by default.
                    new FileInputStream(file).close();
                    Files.readAllBytes(file.toPath());
                    Files.newInputStream(file.toPath()).close();
                    new FileOutputStream(file, true).close();
                    Files.newOutputStream(file.toPath()).close();
                    break;
                default:
                    // The 4-byte buffer splits "hello body" into several reads, the first being
                    // "hell", which the body-chunk assertion looks for.
                    InputStream body = request.getInputStream();
                    byte[] buffer = new byte[4];
                    while (body.read(buffer, 0, buffer.length) != -1) {
                        // read to the end
                    }
            }
            response.getWriter().print("ok " + values.length);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        file = File.createTempFile("jetty-it", ".txt");
        // Port 0 lets the system pick a free port.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(TestServlet.class, "/app/*");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        file.delete();
    }

    static HttpResponse<String> send(String path, String body) throws Exception {
        return send(path, body, "text/plain");
    }

    /**
     * A null body sends the builder's default GET. Any other body is POSTed with the given
     * Content-Type.
     */
    static HttpResponse<String> send(String path, String body, String type) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", type);
        }
        // The JDK client's default redirect policy does not follow redirects, so a 302 reaches the
        // test as it is.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aRequestGivesItsHooksOnOneTransaction() throws Exception {
        HookLog log = new HookLog();
        List<Transaction> finished = new ArrayList<Transaction>();
        // Keeps the transactions that finish, so their id can be compared with the one in the hook
        // lines.
        Agent.getInstance().addHookListener(event -> {
            if (event.getHook().equals("transaction_finish")) {
                finished.add(event.getTransaction());
            }
        });
        HttpResponse<String> response = send("/app/echo?a=1&a=2", "hello body");
        assertEquals(200, response.statusCode());
        assertEquals("ok 2", response.body());

        List<String> hooks = log.hooks();
        assertEquals("http_request_start", hooks.get(0));
        // The method, the path without the query, and the raw query are logged as separate fields.
        assertTrue(log.line("http_request_start").contains("\"method\":\"POST\",\"path\":\"/app/echo\",\"query\":\"a=1&a=2\""));
        assertTrue(log.line("framework_input_params").contains("\"params\":{\"a\":[\"1\",\"2\"]}"));
        // "hell" is exactly the first 4-byte read of "hello body".
        assertTrue(log.lines().stream().anyMatch(l -> l.contains("\"chunk\":\"hell\"")));
        assertTrue(log.lines().stream().anyMatch(l -> l.contains("\"hook\":\"http_request_body_chunk\"") && l.contains("\"end\":true")));
        assertTrue(log.line("http_response_start").contains("\"status\":200"));
        // Every captured line carries the same transaction id.
        assertEquals(1, new HashSet<String>(log.transactions()).size());
        assertEquals(log.transactions().get(0), finished.get(0).getId());
    }

    @Test
    void aRedirectGivesItsUrl() throws Exception {
        HookLog log = new HookLog();
        // A null body makes this a GET.
        assertEquals(302, send("/app/redirect?a=1", null).statusCode());
        assertTrue(log.line("redirect").contains("\"url\":\"/elsewhere\""));
    }

    @Test
    void aServletExceptionIsReportedAndTheClientSeesTheSameFailure() throws Exception {
        HookLog log = new HookLog();
        // The ServletException escapes service, and Jetty answers 500.
        assertEquals(500, send("/app/fail?a=1", null).statusCode());
        String line = log.line("exception");
        assertTrue(line.contains("\"class\":\"javax.servlet.ServletException\",\"message\":\"boom\""));
    }

    @Test
    void aParameterHoldingTheBlockTextGets403AndTheServletDoesNotRun() throws Exception {
        // Both the query-string form and the form-body form of the block text are refused before
        // service runs, so the counter must not move. The last request shows that a harmless value
        // still gets through.
        int runs = servletRuns;
        assertEquals(403, send("/app/echo?a=attack", null).statusCode());
        // The form content type makes Jetty parse "a=attack" from the body as a parameter.
        assertEquals(403, send("/app/echo", "a=attack", "application/x-www-form-urlencoded").statusCode());
        assertEquals(runs, servletRuns);
        assertEquals(200, send("/app/echo?a=fine", null).statusCode());
    }

    @Test
    void fileAccessInARequestGivesFileIoWithTheMethodAndPath() throws Exception {
        HookLog log = new HookLog();
        assertEquals(200, send("/app/files?a=1", null).statusCode());
        // Only file_io lines for the temp file's path are kept, which leaves out any other file
        // the server touches.
        List<String> files = log.lines().stream().filter(l -> l.contains("\"hook\":\"file_io\"")
            && l.contains("\"path\":\"" + file.getPath() + "\"")).collect(Collectors.toList());
        String[] methods = { "java.io.FileInputStream.<init>", "java.nio.file.Files.readAllBytes",
            "java.nio.file.Files.newInputStream", "java.io.FileOutputStream.<init>", "java.nio.file.Files.newOutputStream" };
        // Exactly one line per API, in the servlet's order.
        assertEquals(methods.length, files.size(), files.toString());
        for (int i = 0; i < methods.length; i++) {
            assertTrue(files.get(i).contains("\"method\":\"" + methods[i] + "\""), files.get(i));
            // Field 1 of each file line, as HookLog.part splits it, must match the request's first
            // line, tying every file access to this request.
            assertEquals(HookLog.part(log.lines().get(0), 1), HookLog.part(files.get(i), 1));
        }

        // Outside a request, the same file opens must produce no hook lines at all.
        HookLog outside = new HookLog();
        new FileInputStream(file).close();
        Files.readAllBytes(file.toPath());
        assertEquals(List.of(), outside.lines());
    }
}
