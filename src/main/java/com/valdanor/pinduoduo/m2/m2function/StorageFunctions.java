/*
 * Exposes key-value string stores to scripts. resolveProperty and resolveAlternate push the
 * default or local storage object from the LegoContext as userdata, and the item functions take
 * such an object back as argument 0. Each item function first checks the argument count, that
 * argument 0 exists and that its payload is a StringResolver; if any check fails it pushes
 * undefined and touches no store. Reads push the stored string, or undefined when nothing is
 * found, and writes always push undefined.
 */
package com.valdanor.pinduoduo.m2.m2function;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.StringResolver;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class StorageFunctions {

    /**
     * A null LegoContext yields undefined instead of a storage object.
     */
    public static void resolveProperty(ExpressionContext context, LegoContext legoContext) {
        if (legoContext == null) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        OpDispatcher.pushUserData(legoContext.getDefaultStorage(), context);
    }

    public static void resolveAlternate(ExpressionContext context, LegoContext legoContext) {
        if (legoContext == null) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        OpDispatcher.pushUserData(legoContext.getLocalStorage(), context);
    }

    /**
     * Reads by numeric id; the arguments are (storage, id).
     */
    public static void getItemAt(ExpressionContext context) {
        if (OpDispatcher.getArgCount(context) < 2 || OpDispatcher.getArg(0, context) == null
                || !(OpDispatcher.getArg(0, context).payload instanceof StringResolver)) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        StringResolver resolver = (StringResolver)OpDispatcher.getArg(0, context).payload;
        double idx = OpDispatcher.getArg(1, context).toDouble();
        // The double is cast to int, which truncates toward zero, so an id of 2.9 looks up 2.
        int id = (int)idx;
        String value = resolver.getStringById(id);
        if (value == null) {
            OpDispatcher.pushUndefined(context);
        } else {
            OpDispatcher.pushString(value, context);
        }
    }

    /**
     * Reads by string key; the arguments are (storage, key).
     */
    public static void getItem(ExpressionContext context) {
        if (OpDispatcher.getArgCount(context) < 2 || OpDispatcher.getArg(0, context) == null
                || !(OpDispatcher.getArg(0, context).payload instanceof StringResolver)) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        StringResolver resolver = (StringResolver)OpDispatcher.getArg(0, context).payload;
        String key = OpDispatcher.getArg(1, context).getStringValue();
        String value = resolver.getStringByKey(key);
        if (value == null) {
            OpDispatcher.pushUndefined(context);
        } else {
            OpDispatcher.pushString(value, context);
        }
    }

    public static void setItem(ExpressionContext context) {
        if (OpDispatcher.getArgCount(context) < 3 || OpDispatcher.getArg(0, context) == null
                || !(OpDispatcher.getArg(0, context).payload instanceof StringResolver)) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        StringResolver resolver = (StringResolver)OpDispatcher.getArg(0, context).payload;
        String key = OpDispatcher.getArg(1, context).getStringValue();
        // The value is stored in its toString form, so non-string values are kept as text rather
        // than rejected.
        String value = OpDispatcher.getArg(2, context).toString();
        resolver.putString2(key, value);
        OpDispatcher.pushUndefined(context);
    }

    public static void removeItem(ExpressionContext context) {
        if (OpDispatcher.getArgCount(context) < 2 || OpDispatcher.getArg(0, context) == null
                || !(OpDispatcher.getArg(0, context).payload instanceof StringResolver)) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        StringResolver resolver = (StringResolver)OpDispatcher.getArg(0, context).payload;
        String key = OpDispatcher.getArg(1, context).getStringValue();
        // Needs only the storage and the key. The result is undefined whether or not the key
        // existed.
        resolver.removeKey(key);
        OpDispatcher.pushUndefined(context);
    }

    public static void clearStorage(ExpressionContext context) {
        if (OpDispatcher.getArgCount(context) < 1 || OpDispatcher.getArg(0, context) == null
                || !(OpDispatcher.getArg(0, context).payload instanceof StringResolver)) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        StringResolver resolver = (StringResolver)OpDispatcher.getArg(0, context).payload;
        // Needs only argument 0, the storage object, and empties that resolver.
        resolver.clearAll();
        OpDispatcher.pushUndefined(context);
    }
}
