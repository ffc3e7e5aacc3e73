package com.minezo.app_protect.deps.javassist;

import java.io.InputStream;
import java.net.URL;

/**
 * <code>ClassPath</code> represents a search path for a class-loader.
 */
public interface ClassPath {
    public InputStream openClassfile(String classname)
        throws NotFoundException;

    /**
     * Returns the URL of the class file for the given class name.
     */
    public URL find(String classname);
}
