package com.valdanor.pinduoduo.m2.value;

import com.valdanor.el.v8.core.ExpressionContext;

import java.util.ArrayList;
import java.util.List;

public class ScriptContext {
    public LuaValue emptyValue;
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
        emptyValue = new LuaValue();
    }

    public static class FunctionTemplate {

        public List<RegExpEngine.MatchSlot> exceptionHandlers;
        public RegExpEngine compiledCode;
        public int paramCount;
        public int length;
        public boolean isNative;
        public String name;
        public Object boundThis;
        private LuaValue protoObject;

        {
            isNative = false;
            name = "";
        }

        /**
         * Native templates never cache a prototype and return a fresh undefined on each call.
         * Other templates build one once, linking it to the Object prototype slot with a
         * constructor back-reference.
         */
        public LuaValue getProtoObject(ExpressionContext context, LuaValue defaultProto) {
            if (protoObject == null) {
                if (isNative) {
                    return LuaValue.newUndefined();
                }
                protoObject = LuaValue.createPrototype(this, context.extension.getSlot05());
                LuaValue constructor = new LuaValue();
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
        public void setProtoWithCtor(LuaValue protoObject) {
            this.protoObject = protoObject;
            LuaValue constructor = new LuaValue();
            constructor.type = 8;
            constructor.payload = this;
            protoObject.defineProperty("constructor", constructor, 2);
        }

        public void setProto(LuaValue protoObject) {
            this.protoObject = protoObject;
        }
    }

    public static class CompileFrame {
        public int depth;
        public LuaValue thisValue;
        public LuaValue[] registers;
        public ScriptContext caller;
        public ScriptContext callee;
        public String name;
        public LuaValue[] args;
        public ScriptContext[] contexts;
        public List<RegExpEngine.MatchSlot> matchSlots;

        {
            matchSlots = new ArrayList<>();
            // Each frame starts with a fixed 64-entry register file.
            registers = new LuaValue[64];
        }
    }
}
