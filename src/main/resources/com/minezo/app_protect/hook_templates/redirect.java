/**
 * Passes the redirect target as text to the redirect hook through runHookOnce on the thread's
 * transaction, if any. A block is rethrown; other failures are logged.
 */
try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get();
	if (transaction != null) {
		com.minezo.app_protect.Table meta = transaction.newMap();
		meta.putString("url", String.valueOf({{url}}));
		transaction.runHookOnce("app_protect", "redirect", meta);
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	throw e;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook redirect failed", new Object[] { e });
}
