/*
 * Runs netty/transaction_finish after HttpMessageEncoder.encode returns, passing the channel and
 * the message being encoded, so the hook sees each outgoing HTTP message once encoding is done.
 * getHooks reports it as transaction_finish.
 */
package com.minezo.app_protect.transformers;

import com.minezo.app_protect.deps.javassist.CannotCompileException;
import com.minezo.app_protect.deps.javassist.CtClass;
import com.minezo.app_protect.deps.javassist.CtMethod;
import com.minezo.app_protect.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class NettyHttpMessageEncoderTransformer extends SingleClassTransformer {
	private static final String CLASS = "org.jboss.netty.handler.codec.http.HttpMessageEncoder";
	private static final String METHOD = "encode(org.jboss.netty.channel.ChannelHandlerContext,"
			+ "org.jboss.netty.channel.Channel,java.lang.Object)";

	public NettyHttpMessageEncoderTransformer() {
		super(CLASS);
	}

	@Override
	public String[] getHooks() {
		return new String[] { "transaction_finish" };
	}

	@Override
	protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
		CtMethod m = getMethod(klass, METHOD);
		Map<String, String> args = new HashMap<String, String>();
		// $1 is the handler context and is not passed; $2 and $3 are the channel and the outgoing
		// message.
		args.put("channel", "$2");
		args.put("message", "$3");
		insertHookAfter(m, "netty/transaction_finish", args);
	}
}
