/**
 * Finishes the transaction keyed to the request, if there is one, and removes the request's
 * registry entry so it no longer points at a finished transaction; failures are logged.
 */
try {
	com.minezo.app_protect.TransactionRegistry registry = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry();
	com.minezo.app_protect.Transaction transaction = registry.get({{request}});
	if (transaction != null) {
		transaction.finish();
		registry.remove({{request}});
	}
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook transaction_finish failed", new Object[] { e });
}
