package com.minezo.app_protect.deps.javassist.tools.reflect;

import com.minezo.app_protect.deps.javassist.CannotCompileException;

/**
 * Thrown when a reflection-related compile operation cannot be done.
 */
public class CannotReflectException extends CannotCompileException {
    /**
     * Fixed serial version so serialized instances keep one stream identity.
     */
    private static final long serialVersionUID = 1L;

	public CannotReflectException(String msg) {
        super(msg);
    }
}
