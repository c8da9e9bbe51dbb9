/*
 * Holds interpreter frame state as public fields: program counters, stack and frame pointers,
 * argument and upvalue counts, and a chain of ParseScope try frames. FunctionTemplate carries a
 * function's shared description and its lazily built prototype object, while CompileFrame groups a
 * this value, argument cells, frame arrays, open upvalues and the last error.
 */
package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;

import java.util.ArrayList;
import java.util.List;

public class ScriptContext {
    public JsValue emptyValue;
    public int pc;
    public int columnNo;
    public int lineNo;
    public int argCount;
    public int stackTop;
    public int stackBase;
    public FunctionTemplate funcTemplate;
    public boolean strict;
    public int sp;
    public int fp;
    public int tryDepth;
    public boolean inFunction;
    public int actualArgCount;
    public int upvalueCount;
    public int upvalueBase;
    public int pcSave;
    public int savedDepth;
    public ParseScope scope;

    public ScriptContext() {
        emptyValue = new JsValue();
    }

    public static class FunctionTemplate {

        public List<RegExpEngine.MatchSlot> handlers;
        public RegExpEngine code;
        public int paramCount;
        public int length;
        public boolean isNative;
        public String name;
        public Object boundThis;
        private JsValue protoObject;

        {
            isNative = false;
            name = "";
        }

        /**
         * Builds the prototype on the first request and caches it. A native template with no
         * prototype returns a fresh undefined each time and caches nothing. Otherwise the object
         * is linked to extension slot 05 and gets a constructor entry written straight into its
         * data map, and that entry's table is taken from defaultProto on the first call only.
         */
        public JsValue getProtoObject(ExpressionContext context, JsValue defaultProto) {
            if (protoObject == null) {
                if (isNative) {
                    return JsValue.newUndefined();
                }
                protoObject = JsValue.createFunctionObject(this, context.extension.getSlot05());
                JsValue constructor = new JsValue();
                constructor.type = 8;
                constructor.payload = this;
                constructor.table = defaultProto.getPropertyTable();
                protoObject.getPropertyTable().getDataMap().put("constructor", constructor);
            }
            return protoObject;
        }

        /**
         * Unlike setProto, this also defines a constructor back-reference on the object, with
         * flags 2.
         */
        public void setProtoWithCtor(JsValue protoObject) {
            this.protoObject = protoObject;
            JsValue constructor = new JsValue();
            constructor.type = 8;
            constructor.payload = this;
            protoObject.defineOwn("constructor", constructor, 2);
        }

        public void setProto(JsValue protoObject) {
            this.protoObject = protoObject;
        }
    }

    public static class CompileFrame {
        public int frameTop;
        public JsValue thisValue;
        // The extra (vararg) argument cells; starts with 64 entries and is doubled when needed.
        public JsValue[] closedValues;
        public JsValue[] slots;
        public ScriptContext current;
        public ScriptContext base;
        public String name;
        public ScriptContext[] frames;
        public List<RegExpEngine.MatchSlot> openUpvalues;
        public JsValue error;
        public String errorStack;

        {
            openUpvalues = new ArrayList<>();
            closedValues = new JsValue[64];
        }
    }
}
