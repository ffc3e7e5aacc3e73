try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get();
	// $_ is the returned Future; when it is null, there is nothing to watch.
	if (transaction != null && $_ != null) {
		/* The callback is a FutureEventListener that the agent can't compile against: a proxy. */
		$_.addEventListener((com.twitter.util.FutureEventListener) com.minezo.app_protect.Wrapper.wrap(
			(java.lang.Class) com.twitter.util.FutureEventListener.class, new com.minezo.app_protect.ExceptionReporter(transaction)));
	}
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook finagle/exception failed", new Object[] { e });
}
