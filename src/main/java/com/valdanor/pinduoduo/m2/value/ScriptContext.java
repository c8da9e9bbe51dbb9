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
    public int loopDepth;
    public int labelCount;
    public int blockDepth;
    public int savedDepth;
    public ParseScope scope;

    public ScriptContext() {
        emptyValue = new JsValue();
    }

    public static class FunctionTemplate {

        public List<RegExpEngine.MatchSlot> exceptionHandlers;
        public RegExpEngine compiledCode;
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
         * Native templates never cache a prototype and return a fresh undefined on each call.
         * Other templates build one once, linking it to the Object prototype slot with a
         * constructor back-reference.
         */
        public JsValue getProtoObject(ExpressionContext context, JsValue defaultProto) {
            if (protoObject == null) {
                if (isNative) {
                    return JsValue.newUndefined();
                }
                protoObject = JsValue.createPrototype(this, context.extension.getSlot05());
                JsValue constructor = new JsValue();
                constructor.type = 8;
                constructor.payload = this;
                // The constructor shares defaultProto's table, so defaultProto must be non-null on
                // the first call for a non-native template.
                constructor.table = defaultProto.getTable();
                protoObject.getTable().properties().put("constructor", constructor);
            }
            return protoObject;
        }

        /**
         * Unlike setProto, this also defines a "constructor" property with flags 2 on the given
         * object.
         */
        public void setProtoWithCtor(JsValue protoObject) {
            this.protoObject = protoObject;
            JsValue constructor = new JsValue();
            constructor.type = 8;
            constructor.payload = this;
            protoObject.defineProperty("constructor", constructor, 2);
        }

        public void setProto(JsValue protoObject) {
            this.protoObject = protoObject;
        }
    }

    public static class CompileFrame {
        public int depth;
        public JsValue thisValue;
        public JsValue[] registers;
        public ScriptContext caller;
        public ScriptContext callee;
        public String name;
        public JsValue[] args;
        public ScriptContext[] contexts;
        public List<RegExpEngine.MatchSlot> matchSlots;

        {
            matchSlots = new ArrayList<>();
            // Each frame starts with a fixed 64-entry register file.
            registers = new JsValue[64];
        }
    }
}
