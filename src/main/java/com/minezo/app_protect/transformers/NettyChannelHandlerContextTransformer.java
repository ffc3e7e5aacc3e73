/*
 * Hooks both directions of event flow through a JBoss Netty pipeline context: sendUpstream runs
 * netty/http_request_start before passing an event on, and sendDownstream runs
 * netty/http_response_start. Both methods also catch any Throwable, hand it and the context's
 * channel to netty/exception, and rethrow it. The two transform methods are protected, so a
 * subclass can override either direction separately.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class NettyChannelHandlerContextTransformer extends SingleClassTransformer {

	private static final String CLASS = "org.jboss.netty.channel.DefaultChannelPipeline$DefaultChannelHandlerContext";

	public NettyChannelHandlerContextTransformer() {
		super(CLASS);
	}

	@Override
	public String[] getHooks() {
		return new String[] { "http_request_start", "http_response_start" };
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		transformSendUpstream(klass);
		transformSendDownstream(klass);
	}

	protected void transformSendUpstream(CtClass klass) throws CannotCompileException, NotFoundException {
		CtMethod method =
				getMethod(klass, "sendUpstream(org.jboss.netty.channel.ChannelEvent)");
		insertHookBefore(method, "netty/http_request_start");
		Map<String, String> args = new HashMap<>();
		args.put("exception", "$e");
		// getChannel() is evaluated on the context being transformed, so the exception hook
		// receives the channel that the failing event was travelling on.
		args.put("channel", "getChannel()");
		// after rethrows $e, the caught Throwable, so the failure still reaches the caller once
		// the hook has run.
		args.put("after", "throw $e;");
		addHookInCatch(method, "java.lang.Throwable", "netty/exception",
				args);
	}

	protected void transformSendDownstream(CtClass klass) throws CannotCompileException, NotFoundException {
		CtMethod method =
				getMethod(klass, "sendDownstream(org.jboss.netty.channel.ChannelEvent)");
		insertHookBefore(method, "netty/http_response_start");
		Map<String, String> args = new HashMap<>();
		args.put("exception", "$e");
		args.put("channel", "getChannel()");
		args.put("after", "throw $e;");
		addHookInCatch(method, "java.lang.Throwable", "netty/exception",
				args);
	}
}
