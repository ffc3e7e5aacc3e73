/**
 * Reports a SQL statement to sql_execute on the thread's transaction: its text, its connection id,
 * the dialect filled into the template, and its parameters as strings keyed by their keys. A block
 * is rethrown; other failures are logged.
 */
try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get();
	if (transaction != null) {
		com.minezo.app_protect.Table meta = transaction.newMap();
		meta.putString("sql", String.valueOf({{sql}}));
		meta.putString("connection_id", String.valueOf({{connectionId}}));
		// The dialect is pasted in as literal text inside the quotes, not as an expression.
		meta.putString("dialect", "{{dbDialect}}");
		com.minezo.app_protect.Table params = transaction.newMap();
		java.util.Iterator entries = {{params}}.entrySet().iterator();
		while (entries.hasNext()) {
			java.util.Map.Entry entry = (java.util.Map.Entry) entries.next();
			params.putString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
		meta.putTable("params", params);
		transaction.runHook("app_protect", "sql_execute", meta);
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	throw e;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook sql_execute failed", new Object[] { e });
}
