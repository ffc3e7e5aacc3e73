/*
 * Links a field to its initializer, chained one after another through next.
 */
package com.minezo.app_protect.deps.javassist;

class FieldInitLink {
    FieldInitLink next;
    CtField field;
    CtField.Initializer init;

    FieldInitLink(CtField f, CtField.Initializer i) {
        next = null;
        field = f;
        init = i;
    }
}
