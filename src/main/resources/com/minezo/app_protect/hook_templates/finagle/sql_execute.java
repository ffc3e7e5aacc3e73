try {
	// Popped before the transaction check, so the query recorded for this statement ($0) is
	// consumed even when no transaction exists and is not reported again.
	com.minezo.app_protect.sqli.Query query = com.minezo.app_protect.sqli.Query.pop($0);
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get();
	if (transaction != null && query != null) {
		com.minezo.app_protect.Table meta = transaction.newMap();
		meta.putString("sql", query.getSql());
		meta.putString("connection_id", query.getConnectionId());
		meta.putString("dialect", "mysql");
		com.minezo.app_protect.Table params = transaction.newMap();
		scala.collection.Iterator values = $1.iterator();
		// Parameters are keyed by their 1-based position as strings: with values 7 and "x", the
		// table is "1" to "7" and "2" to "x"; a null value becomes "null".
		for (int i = 1; values.hasNext(); i++) {
			params.putString(String.valueOf(i), String.valueOf((({{package}}.Parameter) values.next()).value()));
		}
		meta.putTable("params", params);
		// Runs only when both a transaction and a recorded query exist; a statement without a
		// popped query sends nothing.
		transaction.runHook("app_protect", "sql_execute", meta);
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	throw e;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook finagle/sql_execute failed", new Object[] { e });
}
