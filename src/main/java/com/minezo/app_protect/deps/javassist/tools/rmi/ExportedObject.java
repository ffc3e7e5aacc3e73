package com.minezo.app_protect.deps.javassist.tools.rmi;

import java.lang.reflect.Method;

/*
 * An exported object together with its identifier and methods.
 */
class ExportedObject {
    /**
     * Mutable holder with public fields; nothing here checks they match.
     */
    public Object object;
    public int identifier;
    public Method[] methods;
}
