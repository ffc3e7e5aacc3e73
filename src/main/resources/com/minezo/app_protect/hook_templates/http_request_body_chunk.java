/**
 * Reports each read of the request body: a chunk of text with end false, or end true once {{eof}}
 * holds, to the http_request_body_chunk hook.
 */
try {
	com.minezo.app_protect.Transaction transaction = com.minezo.app_protect.Agent.getInstance().getTransactionRegistry().get();
	if (transaction != null) {
		com.minezo.app_protect.Table meta = transaction.newMap();
		meta.putString("method", "{{method}}");
		// At end of input no chunk is sent, only end true.
		if ({{eof}}) {
			meta.putBoolean("end", true);
		} else {
			{{chunkPreamble}}
			// Bytes are decoded as UTF-8 whatever the request declares.
			meta.putString("chunk", new String({{chunk}}, "UTF-8"));
			meta.putBoolean("end", false);
		}
		transaction.runHook("app_protect", "http_request_body_chunk", meta);
	}
} catch (com.minezo.app_protect.OverrideResponseError e) {
	throw e;
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook http_request_body_chunk failed", new Object[] { e });
}
