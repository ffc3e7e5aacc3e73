package com.minezo.app_protect.deps.javassist.compiler;

/*
 * INTERNAL:
 * Token is a block of contiguous characters in the parsed text.
 */
class Token {
    public Token next;               // linked-list
    public int tokenId;
    public long longValue;
    public double doubleValue;
    public String textValue;         // identifier, symbol, or string literal

    /**
     * Starts unlinked; the value fields keep their Java defaults until set.
     */
    Token() { next = null; }
}
