try {
	// Only a message event carrying the request head starts a transaction; chunks and other events
	// pass untouched.
	if ($1 instanceof org.jboss.netty.channel.MessageEvent
			&& ((org.jboss.netty.channel.MessageEvent) $1).getMessage() instanceof org.jboss.netty.handler.codec.http.HttpRequest) {
		org.jboss.netty.handler.codec.http.HttpRequest request = (org.jboss.netty.handler.codec.http.HttpRequest) ((org.jboss.netty.channel.MessageEvent) $1).getMessage();
		com.minezo.app_protect.TransactionRegistry registry = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry();
		/* An I/O thread serves many channels: what its thread context holds belongs to none. */
		registry.remove();
		/* The request passes every handler's context: its transaction starts at the first, and is
		   set again in the thread context for the handlers. */
		com.minezo.app_protect.Transaction transaction = registry.get(request);
		// A request seen at an earlier handler already has a transaction, so it is not started
		// twice.
		boolean started = transaction == null;
		if (started) {
			transaction = new com.minezo.app_protect.Transaction(java.util.UUID.randomUUID().toString());
			// The channel key lets the response and finish hooks, which only see the channel, find
			// this transaction.
			registry.set(getChannel(), transaction);
		}
		// Set at every handler, so each later handler finds the transaction by the request.
		registry.set(request, transaction);
		// The hook runs only at the first handler, once per request.
		if (started) {
			com.minezo.app_protect.Table meta = transaction.newMap();
			meta.putString("method", request.getMethod().getName());
			meta.putString("uri", request.getUri());
			com.minezo.app_protect.Table headers = transaction.newMap();
			java.util.Iterator names = request.headers().names().iterator();
			while (names.hasNext()) {
				String name = (String) names.next();
				headers.putString(name, request.headers().get(name));
			}
			meta.putTable("headers", headers);
			transaction.runHook("app_protect", "http_request_start", meta);
		}
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	/* Blocked: answer the status; the next handlers never get the request. The answer goes down
	   from the handler context that the request now reaches, so that the HTTP encoder before it
	   writes it, and the handlers after the encoder, which have not seen the request, don't. */
	org.jboss.netty.channel.DefaultChannelPipeline$DefaultChannelHandlerContext context = next;
	while (context != null && !context.canHandleUpstream()) {
		context = context.next;
	}
	org.jboss.netty.handler.codec.http.DefaultHttpResponse response = new org.jboss.netty.handler.codec.http.DefaultHttpResponse(
		org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1, org.jboss.netty.handler.codec.http.HttpResponseStatus.valueOf(e.getStatus()));
	response.headers().set("Content-Length", "0");
	if (context == null) {
		/* No handler follows: the request has nowhere to go, and the answer starts at the tail. */
		getChannel().write(response);
	} else {
		// The write travels downstream from the handler before this context.
		org.jboss.netty.channel.Channels.write(context, org.jboss.netty.channel.Channels.future(getChannel()), response);
	}
	// Returning skips the handler call, so the request goes no further.
	return;
} catch (java.lang.Throwable e) {
	// Any other failure is only logged, and the request goes on to the next handler.
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook netty/http_request_start failed", new Object[] { e });
}
