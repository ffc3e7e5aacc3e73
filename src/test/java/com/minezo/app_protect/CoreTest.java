/*
 * Unit tests for the runtime core: Transaction's hook running, blocking, nesting and finish;
 * TransactionRegistry's thread and keyed contexts; the identity-keyed weak map and the LRU cache;
 * HookTemplate rendering; Query's push and pop; and Wrapper proxies. Each hook result depends on
 * how the native agent, started as the class comment says, answers.
 */
package com.minezo.app_protect;

import static org.junit.jupiter.api.Assertions.*;

import com.minezo.app_protect.deps.javassist.util.proxy.MethodHandler;
import com.minezo.app_protect.sqli.Query;
import com.minezo.app_protect.transformers.HookTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * Runs through the libagent stand-in, started by surefire with LIBAGENT_BLOCK=attack and
 * LIBAGENT_FAIL=failing_hook.
 */
class CoreTest {
    /**
     * Builds a one-entry table whose value the agent checks for the block text.
     */
    private static Table meta(Transaction transaction, String value) {
        Table meta = transaction.newMap();
        meta.putString("value", value);
        return meta;
    }

    @Test
    void overrideStatusThrowsAndLeavesTheTransactionOverriding() throws Exception {
        Transaction transaction = new Transaction("test");
        // A harmless value makes runHook return null and leaves the transaction not overriding.
        assertNull(transaction.runHook("test", "plain", meta(transaction, "harmless")));
        assertFalse(transaction.isOverriding());

        OverrideResponseError error = assertThrows(OverrideResponseError.class,
            () -> transaction.runHook("test", "plain", meta(transaction, "an attack")));
        // The error carries the block status, 403 here.
        assertEquals(403, error.getStatus());
        assertTrue(transaction.isOverriding());
        // A block does not make the transaction ignore later hooks.
        assertFalse(transaction.shouldIgnoreHooks());
    }

    @Test
    void agentErrorThrows() throws Exception {
        Transaction transaction = new Transaction("test");
        // runHook without meta still reaches the agent, which fails this hook by its name; the
        // AgentError message holds "failed".
        AgentError error = assertThrows(AgentError.class, () -> transaction.runHook("test", "failing_hook"));
        assertTrue(error.getMessage().contains("failed"));
        assertFalse(transaction.isOverriding());
    }

    @Test
    void aHookRunDuringAHookIsIgnored() throws Exception {
        Transaction transaction = new Transaction("test");
        // ignoreHooks returns false here, yet afterwards a blocking value passes and the hook goes
        // unrecorded, so the call leaves hooks ignored until setIgnoreHooks(false).
        assertFalse(transaction.ignoreHooks());
        assertNull(transaction.runHook("test", "nested", meta(transaction, "an attack")));
        assertFalse(transaction.hookRan("nested"));
        transaction.setIgnoreHooks(false);
        transaction.runHook("test", "nested");
        assertTrue(transaction.hookRan("nested"));
        // runHookOnce skips a hook that has already run, so even the block text gets null.
        assertNull(transaction.runHookOnce("test", "nested", meta(transaction, "an attack")));
    }

    @Test
    void finishRunsOnceAndTellsTheListeners() throws Exception {
        Transaction transaction = new Transaction("test");
        List<String> hooks = new ArrayList<String>();
        // Listeners on the shared Agent are never removed in these tests, so this one keeps only
        // its own transaction's events.
        Agent.getInstance().addHookListener(event -> {
            if (event.getTransaction() == transaction) {
                hooks.add(event.getHook());
            }
        });
        transaction.runHook("test", "before_finish");
        transaction.finish();
        // The second finish adds no further transaction_finish event, as the expected list shows.
        transaction.finish();
        assertTrue(transaction.isFinished());
        assertEquals(List.of("before_finish", "transaction_finish"), hooks);
        // After finish, libagent gets NULL handles and answers nothing.
        assertNull(transaction.runHook("test", "after_finish", transaction.newMap()));
    }

    @Test
    void registryCopiesATransactionFromTheThreadIntoTheKeyedContext() throws Exception {
        TransactionRegistry registry = new TransactionRegistry();
        Transaction transaction = new Transaction("test");
        Object request = new Object();
        // set without a key puts the transaction in the thread context; get(request) then takes it
        // from there and keeps it under the request.
        registry.set(transaction);
        assertSame(transaction, registry.get(request));
        registry.remove();
        assertNull(registry.get());
        // After the thread context is cleared, the request still maps to the copy made above; an
        // unknown key gives null.
        assertSame(transaction, registry.get(request));
        assertNull(registry.get(new Object()));
        // setOrRemove with null removes the key, whereas set with a null transaction throws.
        registry.setOrRemove(request, null);
        assertNull(registry.get(request));
        assertThrows(IllegalArgumentException.class, () -> registry.set(request, null));
    }

    @Test
    void keyedMapsCompareKeysByIdentityAndCachesEvictTheLeastRecentlyUsed() {
        ConcurrentWeakIdentityHashMap<Object, String> map = new ConcurrentWeakIdentityHashMap<Object, String>();
        String key = new String("key");
        map.put(key, "value");
        assertEquals("value", map.get(key));
        // An equal but distinct String misses, because keys compare by identity.
        assertNull(map.get(new String("key")));
        // Even so, the map equals an ordinary Map with the same entries.
        assertEquals(Map.of(key, "value"), map);
        assertEquals("value", map.remove(key));
        assertTrue(map.isEmpty());

        LRUCache<String, Integer> cache = new LRUCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes it recently used, so putting "c" past the capacity of 2 evicts "b",
        // not "a".
        cache.get("a");
        cache.put("c", 3);
        assertEquals(Set.of("a", "c"), cache.keySet());
    }

    @Test
    void hookTemplateRendersTheLayoutTheVarsAndAfter() throws Exception {
        Map<String, String> vars = new HashMap<String, String>();
        // Vars fill the {{name}} slots; url becomes $1 in the redirect template's String.valueOf
        // call.
        vars.put("url", "$1");
        vars.put("after", "throw $e;");
        // The redirect template has no {{after}} slot; its code lands last inside the rendered
        // block, before the closing brace, as the whitespace-free check shows.
        String code = new HookTemplate("redirect").render(vars).trim();
        assertTrue(code.startsWith("{"));
        assertTrue(code.contains("String.valueOf($1)"));
        assertFalse(code.contains("{{"));
        assertTrue(code.replaceAll("\\s+", "").endsWith("throw$e;}"));
    }

    @Test
    void queryIsPoppedOnce() {
        Object statement = new Object();
        // pop returns the query pushed for the same statement object and removes it, so a second
        // pop gets null.
        Query.push(statement, new Query("select 1", "7"));
        Query query = Query.pop(statement);
        assertEquals("select 1", query.getSql());
        assertEquals("7", query.getConnectionId());
        assertNull(Query.pop(statement));
    }

    public static class Greeter {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    @Test
    void wrapReachesTheHandlerForAClassAndAnInterface() throws Exception {
        // The handler returns the method name plus any first argument, so greet("you") gives
        // greetyou and call() gives call.
        MethodHandler handler = (self, method, proceed, args) ->
            method.getName() + (args.length > 0 ? args[0] : "");
        assertEquals("greetyou", ((Greeter) Wrapper.wrap(Greeter.class, handler)).greet("you"));
        assertEquals("call", ((Callable<?>) Wrapper.wrap(Callable.class, handler)).call());
        // Given a class and an interface, the result is castable to Callable, and its call reaches
        // the handler too.
        assertEquals("call", ((Callable<?>) Wrapper.wrap(Greeter.class, Callable.class, handler)).call());
    }
}
