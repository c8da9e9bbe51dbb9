/*
 * Lazily looks up the Number, Boolean and String constructors on the global object and derives
 * each prototype by calling applyTo on its constructor, caching each result in a field. A null
 * result is not cached, so the lookup repeats on the next call, while a non-null result is reused
 * on later calls.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;

public class PrimitiveProtos {
    public JsValue numberCtor;
    public JsValue booleanCtor;
    public JsValue stringCtor;
    public JsValue numberPrototype;
    public JsValue booleanPrototype;
    public JsValue stringPrototype;
    ExpressionContext ctx;

    public PrimitiveProtos(ExpressionContext context) {
        ctx = context;
    }

    /**
     * Reads the global object from the context's extension, so that extension must be set before
     * the first call.
     */
    public JsValue getNumberCtor(ExpressionContext ctx) {
        if (numberCtor == null) {
            numberCtor = ctx.extension.getGlobalObject().getOrUndefined("Number", null, ctx);
        }
        return numberCtor;
    }

    /**
     * Fetches the constructor first, so the first prototype request also caches the constructor.
     */
    public JsValue getNumberPrototype(ExpressionContext ctx) {
        if (numberPrototype == null) {
            JsValue ctor = getNumberCtor(ctx);
            if (ctor != null) {
                numberPrototype = ctor.applyTo(ctx);
            }
        }
        return numberPrototype;
    }

    public JsValue getBooleanCtor(ExpressionContext ctx) {
        if (booleanCtor == null) {
            booleanCtor = ctx.extension.getGlobalObject().getOrUndefined("Boolean", null, ctx);
        }
        return booleanCtor;
    }

    public JsValue getBooleanPrototype(ExpressionContext ctx) {
        if (booleanPrototype == null) {
            JsValue ctor = getBooleanCtor(ctx);
            if (ctor != null) {
                booleanPrototype = booleanCtor.applyTo(ctx);
            }
        }
        return booleanPrototype;
    }

    public JsValue getStringCtor(ExpressionContext ctx) {
        if (stringCtor == null) {
            stringCtor = ctx.extension.getGlobalObject().getOrUndefined("String", null, ctx);
        }
        return stringCtor;
    }

    public JsValue getStringPrototype(ExpressionContext ctx) {
        if (stringPrototype == null) {
            JsValue ctor = getStringCtor(ctx);
            if (ctor != null) {
                stringPrototype = stringCtor.applyTo(ctx);
            }
        }
        return stringPrototype;
    }

}
