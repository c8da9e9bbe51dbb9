/*
 * Converts arrays of [mode, number] pairs from Parser.Node, JsValue or VMTValue input into an
 * Object[] whose entries are two-element Object[] {Integer mode, Double number}. When mode is 0,
 * the number is passed through RpDpParser.toPixelFloat with the LegoContext; any other mode keeps
 * the raw number. For example, [[0, 10], [1, 0.5]] becomes {0, toPixelFloat(10)} and {1, 0.5}.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.List;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class PairArrayConverter {

  /**
   * values must be non-null. In each child node, the first child gives the mode through toInt and
   * the second gives the number through toNumber.
   */
  static Object[] convertNodePairs(Parser.Node values, LegoContext context) {
    List<Parser.Node> list = values.children;
    int count = NullSafeOps.safeListSize(list);
    Object[] pairs = new Object[count];
    for (int i = 0; i < count; i++) {
      List<Parser.Node> pairNodes = NullSafeOps.safeListGet(list, i).children;
      int mode = NullSafeOps.safeListGet(pairNodes, 0).toInt();
      double number = NullSafeOps.safeListGet(pairNodes, 1).toNumber();
      if (mode == 0) {
        number = RpDpParser.toPixelFloat(number, context);
      }
      pairs[i] = new Object[] {mode, number};
    }
    return pairs;
  }

  /**
   * Reads pairs from a JsValue array. There is no null check here, so the value and each inner
   * pair must be present and hold at least two elements.
   */
  static Object[] convertKPairs(JsValue pairs, LegoContext context) {
    Object[] result = new Object[pairs.arraySize];
    for (int i = 0; i < pairs.arraySize; i++) {
      JsValue value = (JsValue) pairs.arrayPart[i];

      int mode = ((JsValue) value.arrayPart[0]).toInt();
      double number = ((JsValue) value.arrayPart[1]).toDouble();
      if (mode == 0) {
        number = RpDpParser.toPixelFloat(number, context);
      }
      result[i] = new Object[] {mode, number};
    }
    return result;
  }

  /**
   * A non-array outer value gives an empty result. An inner element that is not an array leaves a
   * null slot, so the result still has the outer length and callers must handle null entries. Each
   * inner array must hold at least two elements.
   */
  static Object[] convertValuePairs(VMState vm, VMTValue value, LegoContext context) {
    VMTValue[] values = value.getArray(vm);
    if (values == null) {
      return new Object[0];
    }
    Object[] pairs = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      VMTValue[] array = values[i].getArray(vm);
      if (array != null) {
        int mode = array[0].asInt();
        double number = array[1].asDouble();
        if (mode == 0) {
          number = RpDpParser.toPixelFloat(number, context);
        }
        pairs[i] = new Object[] {mode, number};
      }
    }
    return pairs;
  }
}
