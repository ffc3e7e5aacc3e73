/**
 * Turns a Scala collection of (name, values) pairs into a table of name to string array. It runs
 * framework_input_params with that table on the thread's transaction; without a transaction
 * nothing runs. A block is rethrown; other failures are logged.
 */
try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get();
	if (transaction != null) {
		com.minezo.app_protect.Table params = transaction.newMap();
		scala.collection.Iterator entries = {{params}}.iterator();
		while (entries.hasNext()) {
			scala.Tuple2 entry = (scala.Tuple2) entries.next();
			com.minezo.app_protect.Table list = transaction.newArray();
			// Each pair's second element is cast to a Scala Iterable. String.valueOf turns every
			// key and element into text, so a null one becomes "null".
			scala.collection.Iterator values = ((scala.collection.Iterable) entry._2()).iterator();
			while (values.hasNext()) {
				list.appendString(String.valueOf(values.next()));
			}
			params.putTable(String.valueOf(entry._1()), list);
		}
		com.minezo.app_protect.Table meta = transaction.newMap();
		meta.putTable("params", params);
		transaction.runHook("app_protect", "framework_input_params", meta);
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	throw e;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook play/framework_input_params failed", new Object[] { e });
}
