package com.valdanor.pinduoduo.m2.value;

/**
 * Accessors for fixed LuaValue slots plus two arrays; setSlot takes a single value.
 */
public interface ValueSlotProvider {
    LuaValue getSlot01();
    LuaValue getSlot02();
    LuaValue getSlot03();
    LuaValue getSlot04();
    LuaValue getSlot05();
    LuaValue getSlot06();
    LuaValue getSlot07();
    LuaValue getSlot08();
    LuaValue[] getSlotArray1();
    LuaValue[] getSlotArray2();
    LuaValue getSlot09();
    LuaValue getSlot10();
    LuaValue getSlot11();
    void setSlot(LuaValue slot);
}
