/*
 * Describes a patch: class count, a method-id bit set, integer-keyed class-name pairs, and init.
 */
package com.android.efix;

import java.util.BitSet;
import java.util.Map;

public interface IEfixInfo {

    int getPatchClassCount();

    BitSet getMethodIdBitSet();

    Map<Integer, PatchClassInfo> getClassInfoMap();

    void init();

}
