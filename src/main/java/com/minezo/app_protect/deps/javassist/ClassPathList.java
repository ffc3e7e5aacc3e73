package com.minezo.app_protect.deps.javassist;

/*
 * INTERNAL:
 * A node in a linked list of class paths.
 */
final class ClassPathList {
    ClassPathList next;
    ClassPath path;

    /**
     * Prepends: the new node holds p and links to the existing list n.
     */
    ClassPathList(ClassPath p, ClassPathList n) {
        next = n;
        path = p;
    }
}
