/**
 * Reports the status of an outgoing Netty HTTP response to http_response_start through
 * runHookOnce, on the transaction registered for the channel. Other events, and channels without a
 * transaction, are passed over. A block is rethrown; other failures are logged.
 */
try {
	if ($1 instanceof org.jboss.netty.channel.MessageEvent
			&& ((org.jboss.netty.channel.MessageEvent) $1).getMessage() instanceof org.jboss.netty.handler.codec.http.HttpResponse) {
		// The lookup is keyed by channel, because the Netty request hook registers each new
		// transaction under its channel.
		com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get(getChannel());
		if (transaction != null) {
			org.jboss.netty.handler.codec.http.HttpResponse response = (org.jboss.netty.handler.codec.http.HttpResponse) ((org.jboss.netty.channel.MessageEvent) $1).getMessage();
			com.minezo.app_protect.Table meta = transaction.newMap();
			meta.putNumber("status", (double) response.getStatus().getCode());
			transaction.runHookOnce("app_protect", "http_response_start", meta);
		}
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	throw e;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook netty/http_response_start failed", new Object[] { e });
}
