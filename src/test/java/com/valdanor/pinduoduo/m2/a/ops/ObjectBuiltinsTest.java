package com.valdanor.pinduoduo.m2.a.ops;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.pinduoduo.lego.impl.LegoContextHelper;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.ScriptContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Object builtins of the script VM, called with one argument in a strict frame (result slot 0,
 * argument in slot 1).
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectBuiltinsTest {

    private static ExpressionContext frameWith(JsValue arg) {
        LegoContextHelper.ensureLoaded();
        ExpressionContext ctx = new ExpressionEvaluator(new LegoContext(RuntimeEnvironment.getApplication())).state;
        ctx.runtimeState = new ScriptContext.CompileFrame();
        ctx.runtimeState.current = new ScriptContext();
        ctx.runtimeState.current.strict = true;
        ctx.runtimeState.slots = new JsValue[]{null, arg};
        return ctx;
    }

    @Test
    public void isExtensibleIsTrueForAPlainObjectAndFalseOnceLocked() {
        JsValue obj = JsValue.newTable();
        ExpressionContext ctx = frameWith(obj);
        ObjectBuiltins.isExtensible(ctx);
        assertTrue(ctx.runtimeState.slots[0].toBoolean());

        obj.setExtensionLocked(true);
        ObjectBuiltins.isExtensible(ctx);
        assertFalse(ctx.runtimeState.slots[0].toBoolean());
    }
}
