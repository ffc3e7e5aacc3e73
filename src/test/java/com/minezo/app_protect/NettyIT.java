/*
 * Runs a Netty 3 server on a free localhost port, with a pipeline of HttpServerCodec and a
 * Handler, sends it GET requests through HookLog.get, and checks the request and response hooks,
 * the exception hook and blocking. The handler answers with an empty body and closes the
 * connection once the write completes, so every request uses its own connection. The counters
 * handled and caught record calls to messageReceived and exceptionCaught. Tests compare them
 * before and after a request to tell whether the handler ran or heard of a failure.
 */
package com.minezo.app_protect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpServerCodec;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Netty 3 HTTP server (HttpServerCodec and a handler) under the agent.
 */
class NettyIT {
    /**
     * Kept so that stop can release its executor threads.
     */
    static ServerBootstrap bootstrap;
    /**
     * The bound server channel; the port is read from its local address.
     */
    static Channel server;
    /**
     * Never reset, so tests compare against a snapshot.
     */
    static int handled, caught;

    static class Handler extends SimpleChannelUpstreamHandler {
        @Override
        public void messageReceived(ChannelHandlerContext context, MessageEvent event) throws Exception {
            handled++;
            // The codec ahead of this handler has already decoded the message into an HttpRequest.
            String uri = ((org.jboss.netty.handler.codec.http.HttpRequest) event.getMessage()).getUri();
            // The exception thrown here goes to exceptionCaught, which answers 500.
            if (uri.equals("/fail")) {
                throw new IllegalStateException("boom");
            }
            if (uri.startsWith("/read?")) {
                /* The name is decoded here, out of the request hook's sight; the file hook sees it. */
                new FileInputStream(new QueryStringDecoder(uri).getParameters().get("name").get(0)).close();
            }
            answer(context, HttpResponseStatus.OK);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) {
            caught++;
            answer(context, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }

        /** Written through the handler's context, which hands it downstream to the codec. */
        static void answer(ChannelHandlerContext context, HttpResponseStatus status) {
            // Content-Length 0 tells the client that the empty body is complete.
            DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
            response.headers().set("Content-Length", "0");
            // The CLOSE listener closes the channel only once the write has finished.
            ChannelFuture future = Channels.future(context.getChannel());
            Channels.write(context, future, response);
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @BeforeAll
    static void start() {
        // Two cached pools, the first for accepting connections and the second for I/O workers.
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
            Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        // The factory builds a new codec and handler for each channel, because HttpServerCodec
        // keeps per-connection state.
        bootstrap.setPipelineFactory(() -> Channels.pipeline(new HttpServerCodec(), new Handler()));
        server = bootstrap.bind(new InetSocketAddress("127.0.0.1", 0));
    }

    @AfterAll
    static void stop() {
        // Waits for the close, then shuts down the pools' threads.
        server.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }

    static int get(String path) throws Exception {
        return HookLog.get(((InetSocketAddress) server.getLocalAddress()).getPort(), path);
    }

    @Test
    void aRequestGivesItsHooksInOrderOnOneTransaction() throws Exception {
        HookLog log = new HookLog();
        List<String> finished = new ArrayList<String>();
        Agent.getInstance().addHookListener(event -> {
            if (event.getHook().equals("transaction_finish")) {
                finished.add(event.getTransaction().getId());
            }
        });
        assertEquals(200, get("/hello?name=netty"));
        // A plain GET gives exactly these two hooks: no parameter or body hooks.
        assertEquals(List.of("http_request_start", "http_response_start"), log.hooks());
        // Netty logs the whole URI with its query, unlike the separate path and query logged for
        // Jetty.
        assertTrue(log.line("http_request_start").contains("\"method\":\"GET\",\"uri\":\"/hello?name=netty\""));
        assertTrue(log.line("http_response_start").contains("\"status\":200"));
        assertEquals(log.transactions().get(0), log.transactions().get(1));
        // The finish hook can fire on the server side after the client already has its response,
        // so the test waits before checking it.
        Thread.sleep(200);
        assertTrue(finished.contains(log.transactions().get(0)), finished.toString());
    }

    @Test
    void aHandlerThatThrowsGivesTheException() throws Exception {
        HookLog log = new HookLog();
        assertEquals(500, get("/fail"));
        assertTrue(log.line("exception").contains("\"class\":\"java.lang.IllegalStateException\",\"message\":\"boom\""));
    }

    @Test
    void aRequestCarryingTheBlockTextGets403AndTheHandlerDoesNotRun() throws Exception {
        int before = handled;
        // The block happens before messageReceived runs, so handled is unchanged.
        assertEquals(403, get("/hello?name=attack"));
        assertEquals(before, handled);
    }

    @Test
    void aBlockWhileTheHandlerRunsGets403AndTheHandlerIsNotToldOfIt() throws Exception {
        int before = caught;
        // The raw URI holds "att%61ck", so it is not blocked when the request starts. The handler
        // decodes it to "attack" and opens that file name, and the block there gives 403 without
        // calling exceptionCaught.
        assertEquals(403, get("/read?name=att%61ck"));
        assertEquals(before, caught);
    }
}
