/*
 * Gives the VM's callers access to built-in objects through numbered slot getters, two arrays, and
 * named getters for the array, Java-object, global and Reflect values. Default methods give six of
 * the numbered slots and both arrays standard names.
 */
package com.valdanor.pinduoduo.m2.value;

/**
 * Accessors for fixed JsValue slots plus two arrays; setSlot takes a single value.
 */
public interface ValueSlotProvider {
    JsValue getSlot01();
    JsValue getSlot02();
    JsValue getSlot03();
    JsValue getSlot04();
    JsValue getSlot05();
    JsValue getSlot06();
    JsValue getSlot07();
    JsValue getSlot08();
    JsValue[] getSlotArray1();
    JsValue[] getSlotArray2();
    JsValue getSlot09();
    JsValue getSlot10();
    JsValue getSlot11();
    void setSlot(JsValue slot);

    JsValue getArrayPrototype();

    JsValue getJavaObjectPrototype();

    JsValue getGlobalObject();

    JsValue getReflectObject();

    /**
     * Reflect is the only named object with a setter, so it alone can be replaced through this
     * interface.
     */
    void setReflectObject(JsValue reflect);

    // The slots under the names the VM's callers use (GlobalBuiltins fills them).
    default JsValue getObjectPrototype() {
        return getSlot05();
    }

    default JsValue getFunctionPrototype() {
        return getSlot06();
    }

    default JsValue getErrorConstructor() {
        return getSlot07();
    }

    default JsValue getErrorPrototype() {
        return getSlot08();
    }

    /**
     * The constructor and prototype arrays come from separate accessors, and nothing in this
     * interface ties their lengths or order together.
     */
    default JsValue[] getNativeErrorConstructors() {
        return getSlotArray1();
    }

    default JsValue[] getNativeErrorPrototypes() {
        return getSlotArray2();
    }

    default JsValue getSymbolConstructor() {
        return getSlot09();
    }

    default JsValue getSymbolPrototype() {
        return getSlot10();
    }
}
