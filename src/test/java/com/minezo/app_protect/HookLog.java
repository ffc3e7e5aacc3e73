package com.minezo.app_protect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lines that the libagent stand-in writes to LIBAGENT_LOG, from a mark on; and the tests'
 * other helpers.
 */
class HookLog {
    /**
     * Group 1 is the transaction and group 2 the hook; fields must start the line in this order.
     */
    private static final Pattern LINE = Pattern.compile("^\\{\"transaction\":\"([^\"]*)\",\"plugin\":\"[^\"]*\",\"hook\":\"([^\"]*)\"");
    /**
     * Without LIBAGENT_LOG this class fails to load.
     */
    private static final Path PATH = Paths.get(System.getenv("LIBAGENT_LOG"));

    private final int mark;

    HookLog() throws IOException {
        // The mark is the line count now, 0 when the log does not yet exist.
        this.mark = all().size();
    }

    private static List<String> all() throws IOException {
        return Files.exists(PATH) ? Files.readAllLines(PATH) : new ArrayList<String>();
    }

    /** The lines written since the mark. */
    List<String> lines() throws IOException {
        List<String> lines = all();
        // Assumes the log only grows, so lines before the mark stay in place.
        return lines.subList(this.mark, lines.size());
    }

    /** The hooks' names, in order, since the mark. */
    List<String> hooks() throws IOException {
        List<String> hooks = new ArrayList<String>();
        for (String line : lines()) {
            hooks.add(part(line, 2));
        }
        return hooks;
    }

    /** The first line of the hook since the mark; fails without one. */
    String line(String hook) throws IOException {
        for (String line : lines()) {
            if (part(line, 2).equals(hook)) {
                return line;
            }
        }
        throw new AssertionError("no hook " + hook + " in " + lines());
    }

    /** The transactions of the lines since the mark. */
    List<String> transactions() throws IOException {
        List<String> transactions = new ArrayList<String>();
        for (String line : lines()) {
            transactions.add(part(line, 1));
        }
        return transactions;
    }

    /** The status of a GET of the path from a server on this machine, over HTTP/1.1. */
    static int get(int port, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
        // HTTP/1.1 is forced; the body is discarded and only the status kept.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
            .send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action, and returns what was written to stderr meanwhile (the agent's log). */
    static String stderrOf(Action action) throws Exception {
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Autoflush so nothing written during the action is lost when stderr is restored.
        System.setErr(new PrintStream(errors, true));
        try {
            action.run();
        } finally {
            // Restored even when the action throws.
            System.setErr(stderr);
        }
        return errors.toString();
    }

    static String part(String line, int group) {
        Matcher matcher = LINE.matcher(line);
        // find with the anchored pattern accepts only lines opening in the hook format.
        if (!matcher.find()) {
            throw new AssertionError("not a hook line: " + line);
        }
        return matcher.group(group);
    }
}
