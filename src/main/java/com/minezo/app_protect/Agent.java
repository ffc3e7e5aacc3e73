/*
 * Loads the native engine once and keeps its agent handle, a transaction registry and a list of
 * hook listeners in a single lazily created Agent that the rest of the agent reaches through
 * getInstance. premain is the -javaagent entry point: it creates that Agent first and stops if the
 * native library cannot be loaded. Otherwise it registers every transformer and then retransforms
 * the classes each one names that are already loaded. followTwitterLocal can add a Finagle-aware
 * context to the registry, once per Agent, and notifyHookListeners passes each hook event to every
 * listener added so far.
 */
package com.minezo.app_protect;

import com.minezo.app_protect.transformers.*;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import jnr.ffi.Pointer;

/**
 * The agent: libagent, the engine's agent handle, the TransactionRegistry and the hook listeners.
 * Started by the JVM through {@link #premain}.
 */
public class Agent implements IAgent {
    private static final Logger logger = Logger.getLogger(Agent.class.getName());

    /**
     * Assigned only under the class lock in getInstance; if loading throws, it stays null and the
     * next call tries again.
     */
    private static Agent instance;

    private final LibAgent libAgent;
    private final Pointer pointer;
    private final TransactionRegistry transactionRegistry = new TransactionRegistry();
    /**
     * Copy-on-write, so notifyHookListeners iterates over a snapshot: a listener added during a
     * notification is not called in that pass, and no ConcurrentModificationException can occur.
     */
    private final List<Consumer<HookEvent>> hookListeners = new CopyOnWriteArrayList<Consumer<HookEvent>>();
    /**
     * Guarded by the lock of followTwitterLocal and set only after the context is added, so a
     * failed attempt leaves it false and a later call retries.
     */
    private boolean followsTwitterLocal = false;

    private Agent(LibAgent libAgent) {
        this.libAgent = libAgent;
        // Created in the constructor, so a failing native call propagates out of getInstance and
        // no instance is kept.
        this.pointer = libAgent.libagent_create_agent();
    }

    /**
     * Returns the agent, loading libagent on first use.
     */
    public static synchronized Agent getInstance() {
        if (instance == null) {
            instance = new Agent(LibAgentLoader.load());
        }
        return instance;
    }

    /**
     * The start of -javaagent: loads libagent, registers every transformer and retransforms the
     * classes they name that are already loaded. Without libagent the application runs on
     * unchanged.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        try {
            // Loading here, before any transformer is added, means a missing library leaves every
            // class unchanged.
            getInstance();
        } catch (Throwable e) {
            logger.log(LogLevel.ERROR, "Failed to load libagent; the agent is not started", e);
            return;
        }
        Transformer[] transformers = {
            new FileInputStreamTransformer(), new FileOutputStreamTransformer(), new NioFilesTransformer(),
            new JettyServerTransformer(), new JettyRequestTransformer(), new JettyHttpInputTransformer(),
            new JettyResponseTransformer(), new JettyServletHandlerTransformer(), new HttpServletTransformer(),
            new H2StatementTransformer(), new H2PreparedStatementTransformer(),
            new HSQLDB2StatementTransformer(), new HSQLDB2PreparedStatementTransformer(),
            new HSQLDBStatementTransformer(), new HSQLDBPreparedStatementTransformer(),
            new MySql8StatementTransformer(), new MySql8PreparedStatementTransformer(),
            new MySqlStatementTransformer(), new MySqlPreparedStatementTransformer(), new MySql50StatementTransformer(),
            new OracleStatementTransformer(), new OraclePreparedStatementTransformer(),
            new NettyChannelHandlerContextTransformer(), new NettyChannelPipelineTransformer(),
            new NettyHttpMessageEncoderTransformer(),
            new FinagleServiceTransformer(), new FinagleMysqlClientTransformer(),
            new FinagleMysqlPreparedStatementTransformer(), new FinagleResponseHeaderMapTransformer(),
            new PlayFormUrlEncodedParserTransformer(),
        };
        for (Transformer transformer : transformers) {
            // The second argument, true, marks the transformer as able to retransform, and every
            // transformer is added before the loop below so each retransformation passes through
            // all of them.
            instrumentation.addTransformer(transformer, true);
        }
        for (Transformer transformer : transformers) {
            // A class named by two transformers is retransformed twice, each time through every
            // registered transformer.
            for (Class<?> klass : transformer.getRetransformClasses()) {
                try {
                    instrumentation.retransformClasses(klass);
                } catch (Throwable e) {
                    logger.log(LogLevel.WARN, "Failed to retransform {0}", klass.getName(), e);
                }
            }
        }
        logger.log(LogLevel.INFO, "Started with {0} transformers", transformers.length);
    }

    public LibAgent getLibAgent() {
        return this.libAgent;
    }

    @Override
    public Pointer getPointer() {
        return this.pointer;
    }

    public TransactionRegistry getTransactionRegistry() {
        return this.transactionRegistry;
    }

    /**
     * Makes transactions follow a com.twitter.util.Local from the given loader, once: Finagle's
     * requests hop threads, and their futures carry the Local along.
     */
    public synchronized void followTwitterLocal(ClassLoader loader) {
        if (this.followsTwitterLocal) {
            return;
        }
        try {
            // Loaded and initialized through the caller's loader, so the Local class is the one
            // that loader's Finagle uses, and created with its public no-argument constructor.
            Object local = Class.forName("com.twitter.util.Local", true, loader).getConstructor().newInstance();
            this.transactionRegistry.prependContext(new TransactionRegistry.TwitterLocalContext(local));
            this.followsTwitterLocal = true;
        } catch (ReflectiveOperationException e) {
            logger.log(LogLevel.WARN, "Failed to make a com.twitter.util.Local", e);
        }
    }

    public void addHookListener(Consumer<HookEvent> listener) {
        this.hookListeners.add(listener);
    }

    public void notifyHookListeners(HookEvent event) {
        for (Consumer<HookEvent> listener : this.hookListeners) {
            // Listeners run on the caller's thread in the order they were added; one that throws
            // stops the rest and passes the exception to the caller.
            listener.accept(event);
        }
    }
}
