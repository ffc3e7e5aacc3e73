/**
 * Passes the response status to http_response_start through runHookOnce on the thread's
 * transaction, if there is one. A block is rethrown for the caller to answer; other failures are
 * only logged.
 */
try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get();
	if (transaction != null) {
		com.minezo.app_protect.Table meta = transaction.newMap();
		meta.putNumber("status", (double) {{status}});
		transaction.runHookOnce("app_protect", "http_response_start", meta);
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	throw e;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook http_response_start failed", new Object[] { e });
}
