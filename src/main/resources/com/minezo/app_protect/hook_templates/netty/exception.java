try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get({{channel}});
	if (transaction != null && !({{exception}} instanceof com.minezo.app_protect.OverrideResponseError)) {
		com.minezo.app_protect.ExceptionReporter.report(transaction, {{exception}});
	}
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook netty/exception failed", new Object[] { e });
}
