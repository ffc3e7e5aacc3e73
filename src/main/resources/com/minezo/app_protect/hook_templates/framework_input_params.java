/**
 * Builds one table that maps each request parameter name to an array of its string values and
 * sends it to the framework_input_params hook, on the transaction found for {{request}}.
 */
try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get({{request}});
	/* Checked first, so that the table of every parameter is built once. */
	if (transaction != null && !transaction.hookRan("framework_input_params")) {
		com.minezo.app_protect.Table params = transaction.newMap();
		// The names expression is evaluated once; the values expression below is evaluated again
		// for each name and can refer to the local variable name.
		java.util.Enumeration names = {{parameterNames}};
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object[] values = {{parameterValues}};
			com.minezo.app_protect.Table list = transaction.newArray();
			for (int i = 0; i < values.length; i++) {
				// Each value goes through String.valueOf, so a query ?a=1&a=2 gives "a" to ["1",
				// "2"] and a null value gives "null".
				list.appendString(String.valueOf(values[i]));
			}
			params.putTable(name, list);
		}
		com.minezo.app_protect.Table meta = transaction.newMap();
		meta.putTable("params", params);
		transaction.runHook("app_protect", "framework_input_params", meta);
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	// Rethrown so a block reaches the framework; other failures are only logged.
	throw e;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook framework_input_params failed", new Object[] { e });
}
