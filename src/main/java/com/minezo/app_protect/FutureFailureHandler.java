package com.minezo.app_protect;

import com.minezo.app_protect.deps.javassist.util.proxy.MethodHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

/**
 * Handles a com.twitter.util.FutureEventListener made with Wrapper.wrap: a failed Future's
 * exception is reported as the exception hook of the transaction. Other calls go to the proxy's
 * own methods, or do nothing.
 */
public class FutureFailureHandler implements MethodHandler {
    private final Transaction transaction;

    public FutureFailureHandler(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
        if (method.getName().equals("onFailure") && args.length == 1 && args[0] instanceof Throwable) {
            Throwable exception = (Throwable) args[0];
            Table meta = this.transaction.newMap();
            meta.putString("class", exception.getClass().getName());
            meta.putString("message", exception.getMessage());
            StringWriter stack = new StringWriter();
            exception.printStackTrace(new PrintWriter(stack));
            meta.putString("stack", stack.toString());
            this.transaction.runHook("app_protect", "exception", meta);
            return null;
        }
        return proceed == null ? null : proceed.invoke(self, args);
    }
}
