/*
 * Converts array-like script values into Java float, int and String arrays, taking them from three
 * sources: Parser.Node lists, JsValue arrays, and VMTValue arrays that are read through a VMState.
 * Each source has parallel variants. Float variants either cast each element's number to float or
 * widen its int conversion. String variants differ in whether missing input gives an empty array
 * or null. VM variants need the VMState to reach their elements, and loadStrings frees its wrapper
 * only after valueToStrings has read the strings out.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.List;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class ArrayConverter {
  /**
   * A null list gives an empty array. Otherwise each node's numberValue is cast to float, so
   * digits beyond float precision are lost.
   */
  static float[] listToFloats(List<Parser.Node> args) {
    if (args == null) {
      return new float[0];
    }
    float[] floats = new float[NullSafeOps.safeListSize(args)];
    for (int i = 0; i < NullSafeOps.safeListSize(args); i++) {
      floats[i] = (float) NullSafeOps.safeListGet(args, i).numberValue;
    }
    return floats;
  }

  /**
   * Each node's longValue is cast to int, so values outside the int range wrap; for example
   * 4294967297 becomes 1.
   */
  static int[] listToInts(List<Parser.Node> args) {
    if (args == null) {
      return new int[0];
    }
    int[] ints = new int[NullSafeOps.safeListSize(args)];
    for (int i = 0; i < NullSafeOps.safeListSize(args); i++) {
      ints[i] = (int) NullSafeOps.safeListGet(args, i).longValue;
    }
    return ints;
  }

  /**
   * There is no explicit null check on the list here; both the array length and the loop bound
   * come from NullSafeOps.safeListSize.
   */
  static String[] listToStrings(List<Parser.Node> args) {
    String[] strings = new String[NullSafeOps.safeListSize(args)];
    for (int i = 0; i < NullSafeOps.safeListSize(args); i++) {
      strings[i] = NullSafeOps.safeListGet(args, i).getString();
    }
    return strings;
  }


  /**
   * Each node is converted with toInt before it is widened to float, so fractions go through toInt
   * first. Ints above 2^24 may round; for example 16777217 becomes 16777216.
   */
  static float[] intListToFloats(List<Parser.Node> args) {
    float[] result = new float[NullSafeOps.safeListSize(args)];
    for (int i = 0; i < NullSafeOps.safeListSize(args); i++) {
      result[i] = NullSafeOps.safeListGet(args, i).toInt();
    }
    return result;
  }

  /**
   * Reads the node's children rather than a list, and returns null, not an empty array, when the
   * node or its children list is null.
   */
  static String[] nodeToStrings(Parser.Node args) {
    if (args == null || args.children == null) {
      return null;
    }
    String[] strings = new String[NullSafeOps.safeListSize(args.children)];
    for (int i = 0; i < NullSafeOps.safeListSize(args.children); i++) {
      strings[i] = NullSafeOps.safeListGet(args.children, i).getString();
    }
    return strings;
  }

  /**
   * A null value gives an empty array. Every element must be a JsValue, and each is narrowed from
   * double to float.
   */
  static float[] kNodesToFloats(JsValue args) {
    if (args == null) {
      return new float[0];
    }
    float[] floats = new float[args.arraySize];
    for (int i = 0; i < args.arraySize; i++) {
      floats[i] = (float) ((JsValue) args.arrayPart[i]).toDouble();
    }
    return floats;
  }
  /**
   * The VM counterpart of kNodesToFloats. A null value, or one whose getArray gives null, yields
   * an empty array, and each element is read with asDouble and then narrowed.
   */
  static float[] valueToFloats(VMState vm, VMTValue args) {
    if (args == null) {
      return new float[0];
    }
    VMTValue[] array = args.getArray(vm);
    if (array == null) {
      return new float[0];
    }
    float[] floats = new float[array.length];
    for (int i = 0; i < array.length; i++) {
      floats[i] = (float) array[i].asDouble();
    }
    return floats;
  }

  /**
   * Reads the longValue field directly and casts it to int, so it wraps the same way listToInts
   * does. A null value gives an empty array.
   */
  static int[] kNodesToInts(JsValue args) {
    if (args == null) {
      return new int[0];
    }
    int[] ints = new int[args.arraySize];
    for (int i = 0; i < args.arraySize; i++) {
      ints[i] = (int) ((JsValue) args.arrayPart[i]).longValue;
    }
    return ints;
  }

  /**
   * Reads asLong and casts it to int, with the same wrapping as the JsValue variant. Null or
   * non-array input gives an empty array.
   */
  static int[] valueToInts(VMState vm, VMTValue args) {
    if (args == null) {
      return new int[0];
    }
    VMTValue[] array = args.getArray(vm);
    if (array == null) {
      return new int[0];
    }
    int[] ints = new int[array.length];
    for (int i = 0; i < array.length; i++) {
      ints[i] = (int) array[i].asLong();
    }
    return ints;
  }

  /**
   * There is no null check, so args must be non-null and every element must be a JsValue.
   */
  static String[] kNodesToStrings(JsValue args) {
    String[] strings = new String[args.arraySize];
    for (int i = 0; i < args.arraySize; i++) {
      strings[i] = ((JsValue) args.arrayPart[i]).getStringValue();
    }
    return strings;
  }
  /**
   * args must be non-null. Only a value that getArray cannot read as an array gives an empty
   * array.
   */
  static String[] valueToStrings(VMState vm, VMTValue args) {
    VMTValue[] array = args.getArray(vm);
    if (array == null) {
      return new String[0];
    }
    String[] strings = new String[array.length];
    for (int i = 0; i < array.length; i++) {
      strings[i] = array[i].asString();
    }
    return strings;
  }

  // Wraps the handle, reads its elements as strings and releases the wrapper.
  public static String[] loadStrings(VMState vm, long handle) {
    VMTValue value = VMTValue.fromArrayHandle(vm, handle);
    String[] result = valueToStrings(vm, value);
    // The wrapper is recycled only after the strings have been read into result, so value must not
    // be used past this point.
    value.recycle(vm);
    return result;
  }

  /**
   * The JsValue counterpart of intListToFloats: each element's toInt result is widened to float.
   * There is no null check on args.
   */
  static float[] kNodesToFloatsInt(JsValue args) {
    float[] floats = new float[args.arraySize];
    for (int i = 0; i < args.arraySize; i++) {
      floats[i] = ((JsValue) args.arrayPart[i]).toInt();
    }
    return floats;
  }

  /**
   * Like intListToFloats, but for VM values, reading asInt. value must be non-null, and a
   * non-array value gives an empty array.
   */
  static float[] valueToFloatArray(VMState vm, VMTValue value) {
    VMTValue[] arr = value.getArray(vm);
    if (arr == null) {
      return new float[0];
    }
    float[] floats = new float[arr.length];
    for (int i = 0; i < arr.length; i++) {
      floats[i] = arr[i].asInt();
    }
    return floats;
  }

  /**
   * Never returns null: a zero node and a null read both give an empty string.
   */
  public static String loadString(long node) {
    if (node == 0) {
      return "";
    }
    String s = VMTValue.readString(node);
    return s != null ? s : "";
  }

  /**
   * Returns null when the value or its arrayPart is missing; otherwise it reads arraySize elements
   * from arrayPart.
   */
  static String[] kNodesToStringsOrNull(JsValue args) {
    if (args == null || args.arrayPart == null) {
      return null;
    }
    String[] strings = new String[args.arraySize];
    for (int i = 0; i < args.arraySize; i++) {
      strings[i] = ((JsValue) args.arrayPart[i]).getStringValue();
    }
    return strings;
  }

  /**
   * Both a null node and a non-array value give null, so an empty array only comes from an array
   * with no elements.
   */
  static String[] valueToStringsOrNull(VMState vm, VMTValue node) {
    if (node == null) {
      return null;
    }
    VMTValue[] array = node.getArray(vm);
    if (array == null) {
      return null;
    }
    String[] strings = new String[array.length];
    for (int i = 0; i < array.length; i++) {
      strings[i] = array[i].asString();
    }
    return strings;
  }
}
