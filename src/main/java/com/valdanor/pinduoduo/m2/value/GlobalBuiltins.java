/*
 * Builds the script environment's core built-in objects once per instance and serves them through
 * the ValueSlotProvider getters. The constructor runs initBuiltins, which wires the prototype
 * graph in dependency order: Object.prototype as the root, then the Object, Function, Boolean and
 * Symbol constructors, then Error and its eight native error subtypes, and finally the global
 * object that names them. Each constructor's parent is Function.prototype, except the native
 * errors, whose parent is Error. lastResult and reflectObject are filled in later through setSlot
 * and setReflectObject.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;

public class GlobalBuiltins implements ValueSlotProvider {
    // Warm-up hook: calling it loads the class (LegoV8ContainerFragment.preHeatM2Functions).
    public static void init() {
    }

    public JsValue functionCtor;
    public JsValue objectCtor;
    public JsValue objectPrototype;
    public JsValue functionPrototype;
    public JsValue booleanCtorObj;
    public JsValue booleanPrototypeObj;

    public JsValue errorCtor;
    public JsValue errorPrototype;
    /**
     * Parallel arrays: index i holds the constructor and the prototype of one native error, whose
     * name is ErrorReporter.ERROR_NAMES[i]; the constructor sizes both arrays to 8.
     */
    public JsValue[] nativeErrorCtors;
    public JsValue[] nativeErrorPrototypes;

    public JsValue symbolCtor;
    public JsValue symbolPrototype;

    /**
     * Written only by setSlot and read back by getSlot11; it stays null until the first set.
     */
    public JsValue lastResult;

    // The script environment's plain objects: Array.prototype, the prototype of wrapped Java
    // objects, the global object the scripts' globals live on, and Reflect (built on first use).
    public JsValue arrayPrototype;
    public JsValue javaObjectPrototype;
    public JsValue globalObject;
    public JsValue reflectObject;

    /**
     * Any exception from initBuiltins is only logged, so fields assigned after the failing step
     * keep their null or empty defaults; the total build time is logged in milliseconds either
     * way.
     */
    public GlobalBuiltins() {
        long t1 = System.currentTimeMillis();
        booleanCtorObj = null;
        booleanPrototypeObj = null;
        functionCtor = null;
        objectCtor = null;
        objectPrototype = null;
        functionPrototype = null;

        errorCtor = null;
        errorPrototype = null;
        nativeErrorCtors = new JsValue[8];
        nativeErrorPrototypes = new JsValue[8];

        // Allocated here because initBuiltins configures this object in place instead of creating
        // it.
        symbolCtor = new JsValue();
        symbolPrototype = null;

        lastResult = null;

        try {
            initBuiltins();
        } catch (Exception e) {
            LegoLog.info("initGlobalBuiltin", "init error");
        }
        long t2 = System.currentTimeMillis();
        LegoLog.info("initGlobalBuiltin", "initGlobalBuiltin " + (t2 - t1) + "ms");

    }

    /**
     * Defines a named symbol value as an own property of the Symbol constructor with flags 7.
     * Example: key "iterator" yields a value named "Symbol.iterator", stored under "iterator".
     */
    private static void defineSymbol(JsValue symbolCtor, String key, JsValue proto) {
        JsValue symbolInstance = JsValue.newNamed("Symbol." + key, proto);
        symbolCtor.defineOwn(key, symbolInstance, 7);
    }

    /**
     * Plain objects linked to Object.prototype. The global object starts with the constructors
     * built here under their script names; the scripts add the rest of their globals to it.
     */
    private void initEnvironment() {
        // Each of these objects gets Object.prototype as its parent. This must run after the
        // constructors exist, because it stores their current references.
        arrayPrototype = JsValue.newTable();
        arrayPrototype.parent = objectPrototype;
        javaObjectPrototype = JsValue.newTable();
        javaObjectPrototype.parent = objectPrototype;
        globalObject = JsValue.newTable();
        globalObject.parent = objectPrototype;
        globalObject.putSlot("Object", objectCtor);
        globalObject.putSlot("Function", functionCtor);
        globalObject.putSlot("Boolean", booleanCtorObj);
        globalObject.putSlot("Symbol", symbolCtor);
        globalObject.putSlot("Error", errorCtor);
        // Registers each native error constructor under ERROR_NAMES[i], so all eight error names
        // become globals.
        for (int i = 0; i < nativeErrorCtors.length; i++) {
            globalObject.putSlot(ErrorReporter.ERROR_NAMES[i], nativeErrorCtors[i]);
        }
    }

    /**
     * Needs errorPrototype and errorCtor to be set first. ErrorReporter.ERROR_NAMES must hold at
     * least 8 entries, one per index 0..7.
     */
    private void initNativeErrors() {
        // Builds the eight native error constructors, each deriving from Error
        for (int i = 0; i < 8; ++i) {
            // Each constructor gets a native template with length 7, the same as Error's.
            JsValue ctor = new JsValue();
            ctor.type = 8;
            ctor.payload = new ScriptContext.FunctionTemplate();
            ScriptContext.FunctionTemplate t = new ScriptContext.FunctionTemplate();
            t.isNative = true;
            t.length = 7;
            ctor.payload = t;
            ctor.getPropertyTable().lengthFlags = 3;
            // The prototype is built against errorPrototype, the way Error's own prototype is
            // built against objectPrototype, and it carries the error name with flags 2, like
            // Error's.
            JsValue proto = JsValue.createFunctionObject(t, errorPrototype);
            proto.putSlot("name", new JsValue(ErrorReporter.ERROR_NAMES[i]));
            proto.setFlags("name", 2);
            // Like every constructor here, it receives its prototype through pushArgument and then
            // gets prototypeFlags 7.
            ctor.pushArgument(proto);
            ctor.getPropertyTable().prototypeFlags = 7;
            nativeErrorCtors[i] = ctor;
            // The constructor's parent is Error, not Function.prototype directly.
            ctor.parent = errorCtor;
            nativeErrorPrototypes[i] = proto;
            // Subtype 16 matches the subtype set on Error's prototype.
            proto.subtype = 16;
        }
    }

    /**
     * The order matters: each block reads objects built by earlier ones, errorCtor and
     * errorPrototype must be set before initNativeErrors runs, and initNativeErrors must run
     * before initEnvironment.
     */
    public void initBuiltins() {
        // Object.prototype = {}，__proto__ = null
        objectPrototype = new JsValue();
        // A type 6 object with a null parent, the root of every prototype chain built here.
        objectPrototype.type = 6;
        objectPrototype.parent = null;

        objectCtor = new JsValue();
        objectCtor.type = 8;
        ScriptContext.FunctionTemplate obj_template = new ScriptContext.FunctionTemplate();
        obj_template.isNative = true;
        obj_template.length = 2;
        obj_template.setProto(JsValue.getUndefined());
        objectCtor.payload = obj_template;

        // Function.prototype
        functionPrototype = JsValue.createFunctionObject((ScriptContext.FunctionTemplate) objectCtor.payload, objectPrototype);
        // Built from objectCtor's template and linked to objectPrototype, then given its own
        // native template so it no longer shares objectCtor's payload.
        functionPrototype.type = 8;
        ScriptContext.FunctionTemplate func_template = new ScriptContext.FunctionTemplate();
        func_template.isNative = true;
        functionPrototype.payload = func_template;
        objectCtor.pushArgument(objectPrototype);
        objectCtor.getPropertyTable().prototypeFlags = 7;
        // This link is only possible now that functionPrototype exists.
        objectCtor.parent = functionPrototype;

        functionCtor = new JsValue();
        functionCtor.type = 8;
        ScriptContext.FunctionTemplate fn_template = new ScriptContext.FunctionTemplate();
        fn_template.isNative = true;
        fn_template.length = 0;
        functionCtor.payload = fn_template;
        functionCtor.parent = functionPrototype;
        functionCtor.pushArgument(functionPrototype);
        functionCtor.getPropertyTable().prototypeFlags = 7;

        // Boolean constructor and prototype
        booleanCtorObj = new JsValue();
        booleanCtorObj.type = 8;
        ScriptContext.FunctionTemplate template3 = new ScriptContext.FunctionTemplate();
        template3.isNative = true;
        template3.length = 1;
        booleanCtorObj.payload = template3;
        booleanCtorObj.parent = functionPrototype;
        booleanPrototypeObj = JsValue.createFunctionObject((ScriptContext.FunctionTemplate) booleanCtorObj.payload, objectPrototype);
        booleanCtorObj.pushArgument(booleanPrototypeObj);
        booleanCtorObj.getPropertyTable().prototypeFlags = 7;
        // The Boolean prototype is itself a type 5 value holding false, with its array part reset.
        booleanPrototypeObj.type = 5;
        booleanPrototypeObj.resetArray();
        booleanPrototypeObj.boolValue = false;

        // Symbol constructor, prototype and well-known symbols
        symbolCtor.type = 8;
        symbolCtor.parent = functionPrototype;
        ScriptContext.FunctionTemplate symbol_template = new ScriptContext.FunctionTemplate();
        symbol_template.isNative = true;
        symbol_template.length = 8;
        symbolCtor.payload = symbol_template;
        symbolPrototype = JsValue.createFunctionObject((ScriptContext.FunctionTemplate) symbolCtor.payload, objectPrototype);
        // Puts valueOf on the Symbol prototype.
        symbolPrototype.defineStaticMethod(8, "valueOf", 4, functionPrototype, 0);
        symbolCtor.pushArgument(symbolPrototype);
        // Fourteen well-known symbols follow, and all of them share symbolPrototype.
        defineSymbol(symbolCtor, "iterator", symbolPrototype);
        defineSymbol(symbolCtor, "replace", symbolPrototype);
        defineSymbol(symbolCtor, "search", symbolPrototype);
        defineSymbol(symbolCtor, "split", symbolPrototype);
        defineSymbol(symbolCtor, "toPrimitive", symbolPrototype);
        defineSymbol(symbolCtor, "isRegExp", symbolPrototype);
        defineSymbol(symbolCtor, "toStringTag", symbolPrototype);
        defineSymbol(symbolCtor, "species", symbolPrototype);
        defineSymbol(symbolCtor, "hasInstance", symbolPrototype);
        defineSymbol(symbolCtor, "isConcatSpreadable", symbolPrototype);
        defineSymbol(symbolCtor, "match", symbolPrototype);
        defineSymbol(symbolCtor, "unscopables", symbolPrototype);
        defineSymbol(symbolCtor, "matchAll", symbolPrototype);
        defineSymbol(symbolCtor, "asyncIterator", symbolPrototype);

        // Error ctor & proto
        errorCtor = new JsValue();
        errorCtor.type = 8;
        ScriptContext.FunctionTemplate err_template = new ScriptContext.FunctionTemplate();
        err_template.isNative = true;
        err_template.length = 7;
        errorCtor.payload = err_template;
        errorCtor.parent = functionPrototype;
        JsValue errProto = JsValue.createFunctionObject((ScriptContext.FunctionTemplate) errorCtor.payload, objectPrototype);
        errProto.defineOwn("name", new JsValue("Error"), 2);
        errorCtor.pushArgument(errProto);
        errorCtor.getPropertyTable().prototypeFlags = 7;
        errorPrototype = errProto;
        errProto.subtype = 16;
        initNativeErrors();
        initEnvironment();
    }

    /**
     * The numbered getters map in order to the Boolean constructor and prototype, the Function
     * constructor, the Object constructor and prototype, Function.prototype, the Error constructor
     * and prototype, then the Symbol constructor and prototype, and lastResult.
     */
    @Override
    public JsValue getSlot01() {
        return booleanCtorObj;
    }

    @Override
    public JsValue getSlot02() {
        return booleanPrototypeObj;
    }

    @Override
    public JsValue getSlot03() {
        return functionCtor;
    }

    @Override
    public JsValue getSlot04() {
        return objectCtor;
    }

    @Override
    public JsValue getSlot05() {
        return objectPrototype;
    }

    @Override
    public JsValue getSlot06() {
        return functionPrototype;
    }

    @Override
    public JsValue getSlot07() {
        return errorCtor;
    }

    @Override
    public JsValue getSlot08() {
        return errorPrototype;
    }

    @Override
    public JsValue[] getSlotArray1() {
        return nativeErrorCtors;
    }

    @Override
    public JsValue[] getSlotArray2() {
        return nativeErrorPrototypes;
    }

    @Override
    public JsValue getSlot09() {
        return symbolCtor;
    }

    @Override
    public JsValue getSlot10() {
        return symbolPrototype;
    }

    @Override
    public JsValue getSlot11() {
        return lastResult;
    }

    @Override
    public void setSlot(JsValue value) {
        lastResult = value;
    }

    @Override
    public JsValue getArrayPrototype() {
        return arrayPrototype;
    }

    @Override
    public JsValue getJavaObjectPrototype() {
        return javaObjectPrototype;
    }

    @Override
    public JsValue getGlobalObject() {
        return globalObject;
    }

    /**
     * Null until setReflectObject is called.
     */
    @Override
    public JsValue getReflectObject() {
        return reflectObject;
    }

    @Override
    public void setReflectObject(JsValue reflect) {
        reflectObject = reflect;
    }
}
