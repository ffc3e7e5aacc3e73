/**
 * Finishes the channel's transaction when the last part of a response goes out: an unchunked
 * response, or the final chunk of a chunked one. Removing the entry afterwards leaves the channel
 * mapped to no finished transaction.
 */
try {
	if (({{message}} instanceof org.jboss.netty.handler.codec.http.HttpResponse && !((org.jboss.netty.handler.codec.http.HttpResponse) {{message}}).isChunked())
			|| ({{message}} instanceof org.jboss.netty.handler.codec.http.HttpChunk && ((org.jboss.netty.handler.codec.http.HttpChunk) {{message}}).isLast())) {
		com.minezo.app_protect.TransactionRegistry registry = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry();
		com.minezo.app_protect.Transaction transaction = registry.get({{channel}});
		if (transaction != null) {
			transaction.finish();
			registry.remove({{channel}});
		}
	}
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook netty/transaction_finish failed", new Object[] { e });
}
