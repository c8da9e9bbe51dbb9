package xmg.mobilebase.lego.ops;

import java.util.Map;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * A value handed between the page's ops and a script VM: its type tags, its native handle, its
 * reads as Java values and its release.
 */
public interface JsValue {
    short getType();

    short getSubType();

    long getHandle();

    void recycle(VMState state);

    void free(VMState state);

    long asLong();

    int asInt();

    boolean asBoolean();

    double asDouble();

    float asFloat();

    Map<String, VMTValue> getMap(VMState state);

    JSFunction getJSFunction(VMState vmState);

    VMTValue[] getArray(VMState state);

    int size(VMState state);

    boolean isNumber();

    boolean isArray();

    boolean isJavaObject();

    boolean isNode();

    boolean isMapValue();

    boolean isTypedArray();
}
