try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get({{channel}});
	if (transaction != null && !({{exception}} instanceof com.minezo.app_protect.OverrideResponseError)) {
		com.minezo.app_protect.Table meta = transaction.newMap();
		meta.putString("class", {{exception}}.getClass().getName());
		meta.putString("message", {{exception}}.getMessage());
		java.io.StringWriter stack = new java.io.StringWriter();
		{{exception}}.printStackTrace(new java.io.PrintWriter(stack));
		meta.putString("stack", stack.toString());
		transaction.runHook("app_protect", "exception", meta);
	}
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook netty/exception failed", new Object[] { e });
}
