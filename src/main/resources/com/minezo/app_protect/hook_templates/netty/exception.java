/**
 * Handles an exception that reaches a Netty channel. A block becomes an empty HTTP/1.1 response
 * with the block's status, written to the channel. Any other exception is reported on the
 * channel's transaction, when one is registered. Failures of the hook itself are only logged.
 */
try {
	if ({{exception}} instanceof com.minezo.app_protect.OverrideResponseError) {
		/* Blocked while a handler ran: answer the status, and the handlers are not told of it. */
		org.jboss.netty.handler.codec.http.DefaultHttpResponse response = new org.jboss.netty.handler.codec.http.DefaultHttpResponse(
			org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1,
			org.jboss.netty.handler.codec.http.HttpResponseStatus.valueOf(((com.minezo.app_protect.OverrideResponseError) {{exception}}).getStatus()));
		// A zero Content-Length ends the response with no body.
		response.headers().set("Content-Length", "0");
		{{channel}}.write(response);
		return;
	}
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get({{channel}});
	if (transaction != null) {
		com.minezo.app_protect.ExceptionReporter.report(transaction, {{exception}});
	}
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook netty/exception failed", new Object[] { e });
}
