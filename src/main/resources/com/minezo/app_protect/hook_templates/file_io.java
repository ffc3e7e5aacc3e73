/**
 * Before a file operation, sends the operation name and the first argument as its path to the
 * file_io hook, unless there is no transaction or it ignores hooks.
 */
try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get();
	if (transaction != null && !transaction.shouldIgnoreHooks()) {
		com.minezo.app_protect.Table meta = transaction.newMap();
		meta.putString("method", "{{method}}");
		// String.valueOf accepts a File, a Path or a String, and turns a null argument into
		// "null".
		meta.putString("path", String.valueOf($1));
		transaction.runHook("app_protect", "file_io", meta);
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	// Rethrown so the block ends the file operation; any other failure is only logged.
	throw e;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook file_io failed", new Object[] { e });
}
