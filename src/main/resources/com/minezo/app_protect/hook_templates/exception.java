/**
 * Inserted where a request handler throws: a block by the agent is answered with its status and
 * the method returns, and any other exception is reported on the request's transaction; failures
 * here are only logged.
 */
try {
	if ({{exception}} instanceof com.minezo.app_protect.OverrideResponseError) {
		/* Blocked: answer the status; the application does not go on. */
		{{response_type}} response = ({{response_type}}) {{response}};
		// Once the response is committed, the Servlet API lets sendError throw
		// IllegalStateException, so a committed response is left as is.
		if (!response.isCommitted()) {
			response.sendError(((com.minezo.app_protect.OverrideResponseError) {{exception}}).getStatus());
		}
		return;
	}
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get({{request}});
	if (transaction != null) {
		com.minezo.app_protect.ExceptionReporter.report(transaction, {{exception}});
	}
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook exception failed", new Object[] { e });
}
