package com.minezo.app_protect;

import com.minezo.app_protect.deps.javassist.util.proxy.MethodHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

/**
 * Reports exceptions as the exception hook of a transaction: for the hook templates, and as the
 * handler of a com.twitter.util.FutureEventListener made with Wrapper.wrap, whose onFailure
 * reports a failed Future's exception, unless the agent blocked. Other calls go to the proxy's own
 * methods, or do nothing.
 */
public class ExceptionReporter implements MethodHandler {
    private final Transaction transaction;

    public ExceptionReporter(Transaction transaction) {
        this.transaction = transaction;
    }

    public static void report(Transaction transaction, Throwable exception) {
        Table meta = transaction.newMap();
        meta.putString("class", exception.getClass().getName());
        // getMessage may be null, and it is passed on as null.
        meta.putString("message", exception.getMessage());
        StringWriter stack = new StringWriter();
        exception.printStackTrace(new PrintWriter(stack));
        meta.putString("stack", stack.toString());
        transaction.runHook("app_protect", "exception", meta);
    }

    @Override
    public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
        // Exactly one Throwable argument is the shape of onFailure(Throwable).
        if (method.getName().equals("onFailure") && args.length == 1 && args[0] instanceof Throwable) {
            // The agent's own block is no exception of the application.
            if (!(args[0] instanceof OverrideResponseError)) {
                report(this.transaction, (Throwable) args[0]);
            }
            // onFailure returns void, so null is its result.
            return null;
        }
        // proceed is null for abstract interface methods such as onSuccess; those calls do
        // nothing.
        return proceed == null ? null : proceed.invoke(self, args);
    }
}
