package com.minezo.app_protect.deps.javassist.tools.reflect;

/**
 * An object implementing this interface provides introspection
 * about itself and the related metaobject.
 *
 */
public interface Metalevel {
    /**
     * Returns the metaobject controlling this object.
     */
    Metaobject _getMetaobject();

    /**
     * Sets a new metaobject.
     *
     * @param metaobject     a new metaobject.
     */
    void _setMetaobject(Metaobject metaobject);

    /**
     * Returns the class metaobject specific to this object.
     */
    ClassMetaobject _getClass();
}
