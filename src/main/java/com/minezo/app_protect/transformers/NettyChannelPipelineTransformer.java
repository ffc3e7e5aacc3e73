/*
 * Runs netty/exception at the start of DefaultChannelPipeline.notifyHandlerException, passing the
 * Throwable argument and the pipeline's channel field. getHooks lists no names, even though this
 * transformer inserts netty/exception.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Transformer for JBoss Netty's
 * org.jboss.netty.channel.DefaultChannelPipeline.
 */
public class NettyChannelPipelineTransformer extends SingleClassTransformer {

	private static final String CLASS = "org.jboss.netty.channel.DefaultChannelPipeline";

	public NettyChannelPipelineTransformer() {
		super(CLASS);
	}

	@Override
	public String[] getHooks() {
		return new String[] { };
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		CtMethod method =
				getMethod(klass, "notifyHandlerException(org.jboss.netty.channel.ChannelEvent,java.lang.Throwable)");
		Map<String, String> args = new HashMap<>();
		// $2 is the Throwable parameter; $1, the ChannelEvent, is not passed to the hook.
		args.put("exception", "$2");
		args.put("channel", "channel");
		insertHookBefore(method, "netty/exception", args);
	}
}
