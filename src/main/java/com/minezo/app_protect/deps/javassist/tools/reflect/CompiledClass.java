/*
 * Plain holder of three class names, with public fields and no behavior.
 */
package com.minezo.app_protect.deps.javassist.tools.reflect;

class CompiledClass {
    public String classname;
    public String metaobject;
    public String classobject;
}
