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
}
