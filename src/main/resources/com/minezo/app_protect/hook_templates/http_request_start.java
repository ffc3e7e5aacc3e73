/**
 * Opens a transaction for an HTTP request under a random UUID and keys it to the request in the
 * registry. It then runs http_request_start with the method, URI, query string and headers. A
 * block marks the request handled, sends the error status and returns. Any other failure is only
 * logged.
 */
try {
	com.minezo.app_protect.Transaction transaction = new com.minezo.app_protect.Transaction(java.util.UUID.randomUUID().toString());
	com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().set({{request}}, transaction);
	com.minezo.app_protect.Table meta = transaction.newMap();
	meta.putString("method", {{request}}.getMethod());
	meta.putString("path", {{request}}.getRequestURI());
	meta.putString("query", {{request}}.getQueryString());
	com.minezo.app_protect.Table headers = transaction.newMap();
	java.util.Enumeration names = {{request}}.getHeaderNames();
	while (names.hasMoreElements()) {
		String name = (String) names.nextElement();
		// Only the value that getHeader gives is kept for each name.
		headers.putString(name, {{request}}.getHeader(name));
	}
	meta.putTable("headers", headers);
	transaction.runHook("app_protect", "http_request_start", meta);
} catch (com.minezo.app_protect.OverrideResponseError e) {
	{{request}}.setHandled(true);
	{{response}}.sendError(e.getStatus());
	return;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook http_request_start failed", new Object[] { e });
}
