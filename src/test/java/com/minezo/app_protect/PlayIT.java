/*
 * Calls Play's form parser directly inside a transaction and checks two things: the map the parser
 * returns is unchanged, and framework_input_params logs every value, with repeated names grouped
 * in order.
 */
package com.minezo.app_protect;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import play.core.parsers.FormUrlEncodedParser;

/**
 * Play's form parser under the agent.
 */
class PlayIT {
    @Test
    void parsingAFormGivesItsParametersAndTheSameMap() throws Exception {
        HookLog log = new HookLog();
        // The parse runs inside a transaction as a request would. The finally removes it even when
        // an assertion fails, so no later test on this thread inherits it.
        Agent.getInstance().getTransactionRegistry().set(new Transaction("play"));
        try {
            scala.collection.immutable.Map<String, scala.collection.Seq<String>> form =
                FormUrlEncodedParser.parse("a=1&b=x&b=y", "utf-8");
            assertEquals("Map(a -> ArrayBuffer(1), b -> ArrayBuffer(x, y))", form.toString());
        } finally {
            Agent.getInstance().getTransactionRegistry().remove();
        }
        assertTrue(log.line("framework_input_params").contains("\"params\":{\"a\":[\"1\"],\"b\":[\"x\",\"y\"]}"),
            log.lines().toString());
    }
}
