/*
 * Base for transformers that report request body reads through the http_request_body_chunk hook,
 * which is inserted after a read method returns.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtMethod;

import java.util.HashMap;
import java.util.Map;

abstract public class AbstractRequestInputTransformer extends SingleClassTransformer {
	public AbstractRequestInputTransformer(final String className) {
		super(className);
	}

	@Override
	public String[] getHooks() {
		return new String[] { "http_request_body_chunk" };
	}

	/**
	 * chunkCode and eofCode are Javassist source fragments placed into the template as chunk and
	 * eof. chunkPreamble is always empty here, and method carries the method's long name.
	 */
	protected void insertHook(final CtMethod method, final String chunkCode, final String eofCode) throws CannotCompileException {
		final Map<String, String> args = new HashMap<>();

		args.put("eof", eofCode);
		args.put("chunkPreamble", "");
		args.put("method", method.getLongName());
		args.put("chunk", chunkCode);

		insertHookAfter(method, "http_request_body_chunk", args);
	}

	protected void insertHook(final CtMethod method, final String chunkCode) throws CannotCompileException {
		// $_ is the method's return value, so a read that returns -1, the InputStream
		// end-of-stream value, counts as end of input.
		insertHook(method, chunkCode, "$_ == -1");
	}
}
