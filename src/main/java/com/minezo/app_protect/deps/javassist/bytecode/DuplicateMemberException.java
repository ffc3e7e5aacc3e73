package com.minezo.app_protect.deps.javassist.bytecode;

import com.minezo.app_protect.deps.javassist.CannotCompileException;

/**
 * A class for notifying that a member such as field and method that is being added to
 * the same class already exists.
 */
public class DuplicateMemberException extends CannotCompileException {
    /**
     * Fixed serial version so serialized instances keep one stream identity.
     */
    private static final long serialVersionUID = 1L;

    public DuplicateMemberException(String msg) {
        super(msg);
    }
}
