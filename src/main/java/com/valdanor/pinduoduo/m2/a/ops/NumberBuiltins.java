/*
 * Implements number builtins for a script evaluator: formatting a receiver with fixed digits,
 * precision, exponent or radix, checking finiteness, integrality, NaN and safe range, parsing
 * strings to numbers, pushing number constants, and adding two operands. Every public method is
 * static and takes only an ExpressionContext; it reads operands with OpDispatcher.getArg, where
 * index 0 is the receiver or first operand and index 1 the optional digits, precision or radix.
 * Results are pushed onto the context through OpDispatcher push methods rather than returned. The
 * formatting methods check in the same order: receiver type, then NaN and the infinities as
 * literal strings, then a DecimalFormat pattern built one digit at a time. There are no fields, so
 * calls share no state beyond the context.
 */
package com.valdanor.pinduoduo.m2.a.ops;

import com.tencent.mars.xlog.PLog;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.ValueConverter;
import com.valdanor.pinduoduo.m2.m2function.ErrorReporter;
import com.valdanor.pinduoduo.m2.value.JsOperations;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberBuiltins {

  /**
   * Formats the receiver with a fixed count of fraction digits, rejecting counts outside 0 to 100
   * through ErrorReporter.
   */
  public static void toFixed2(ExpressionContext expressionContext) {
    JsValue receiver = OpDispatcher.getArg(0, expressionContext);
    // A receiver of type 10 or 7 makes the method push undefined and return before any numeric
    // conversion is tried.
    if (receiver.type == 10 || receiver.type == 7) {
      OpDispatcher.pushUndefined(expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      OpDispatcher.getArg(1, expressionContext);
    }
    JsValue arg = OpDispatcher.getArg(0, expressionContext);
    double value = arg.toDouble();
    if (Double.isNaN(value)) {
      OpDispatcher.pushString("NaN", expressionContext);
      return;
    }
    if (value == (Double.POSITIVE_INFINITY)) {
      OpDispatcher.pushString("Infinity", expressionContext);
      return;
    }
    if (value == (Double.NEGATIVE_INFINITY)) {
      OpDispatcher.pushString("-Infinity", expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      JsValue digitsArg = OpDispatcher.getArg(1, expressionContext);
      if (digitsArg.type != 7) {
        int fractionDigits = digitsArg.toInt();
        // The 0 to 100 bounds are checked before the pattern is built, so an accepted count never
        // builds a pattern longer than 100 zeros.
        if (fractionDigits > 100 || fractionDigits < 0) {
          ErrorReporter.throwNativeError(expressionContext, 1, "toFixed() fractionDigits argument must be between 0 and 100");
        }
        // With a positive count, the pattern is "0." followed by that many zeros; 0.125 with 2
        // digits uses "0.00", and DecimalFormat's default HALF_EVEN rounding gives "0.12".
        // Separators come from the default locale's symbols.
        if (fractionDigits > 0) {
          StringBuilder builder = new StringBuilder("0.");
          for (int i = 0; i < fractionDigits; i++) {
            builder.append("0");
          }
          DecimalFormat f = new DecimalFormat(builder.toString());
          OpDispatcher.pushString(f.format((double) (value)), expressionContext);
          return;
        }
      }
    }
    // When the count is zero, missing or of type 7, Math.round is used instead, which rounds
    // halves upward: 2.5 gives "3" and -2.5 gives "-2".
    OpDispatcher.pushString("" + Math.round(value), expressionContext);
  }

  /**
   * Converts the receiver to a string in the given radix, which defaults to 10 and must lie
   * between 2 and 36.
   */
  public static void toRadixString(ExpressionContext expressionContext) {
    JsValue receiver = OpDispatcher.getArg(0, expressionContext);
    if (receiver.type == 10 || receiver.type == 7) {
      OpDispatcher.pushUndefined(expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      OpDispatcher.getArg(1, expressionContext);
    }
    JsValue arg = OpDispatcher.getArg(0, expressionContext);
    int radix = 10;
    double value = arg.toDouble();
    if (OpDispatcher.getArgCount(expressionContext) >= 2) {
      JsValue radixArg = OpDispatcher.getArg(1, expressionContext);
      if (radixArg.type != 7) {
        radix = radixArg.toInt();
      }
    }
    if (radix > 36 || radix < 2) {
      ErrorReporter.throwNativeError(expressionContext, 1, "toString() radix argument must be between 2 and 36");
    }
    // Operands of type 4 are converted straight from longValue, so no double rounding affects
    // large integers.
    if (arg.type == 4) {
      OpDispatcher.pushString(Long.toString(arg.longValue, radix), expressionContext);
    } else {
      if (Double.isNaN(value)) {
        OpDispatcher.pushString("NaN", expressionContext);
        return;
      }
      if (value == (Double.POSITIVE_INFINITY)) {
        OpDispatcher.pushString("Infinity", expressionContext);
        return;
      }
      if (value == (Double.NEGATIVE_INFINITY)) {
        OpDispatcher.pushString("-Infinity", expressionContext);
        return;
      }
      // An integral double is cast to long and then written in the radix; 255.0 with radix 16
      // gives "ff".
      if (value % 1.0 == 0.0) {
        long original = (long) value;
        OpDispatcher.pushString(Long.toString(original, radix), expressionContext);
      } else {
        // A value with a fractional part ignores the radix entirely and uses Double.toString, so
        // 0.5 in radix 2 still gives "0.5".
        OpDispatcher.pushString(Double.toString(value), expressionContext);
      }
    }
  }

  /**
   * Formats the receiver to a number of significant digits from 1 to 100, choosing plain or
   * exponent notation by magnitude.
   */
  public static void toPrecision2(ExpressionContext expressionContext) {
    JsValue receiver = OpDispatcher.getArg(0, expressionContext);
    if (receiver.type == 10 || receiver.type == 7) {
      OpDispatcher.pushUndefined(expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      OpDispatcher.getArg(1, expressionContext);
    }
    double value = OpDispatcher.getArg(0, expressionContext).toDouble();
    if (Double.isNaN(value)) {
      OpDispatcher.pushString("NaN", expressionContext);
      return;
    }
    if (value == (Double.POSITIVE_INFINITY)) {
      OpDispatcher.pushString("Infinity", expressionContext);
      return;
    }
    if (value == (Double.NEGATIVE_INFINITY)) {
      OpDispatcher.pushString("-Infinity", expressionContext);
      return;
    }
    formatNumber(value);
    if (OpDispatcher.getArgCount(expressionContext) >= 2) {
      JsValue luaValue = OpDispatcher.getArg(1, expressionContext);
      if (luaValue.type != 7) {
        int precision = luaValue.toInt();
        if (precision < 1 || precision > 100) {
          ErrorReporter.throwNativeError(expressionContext, 1, "toPrecision() precision argument must be between 1 and 100");
        }
        // Zero has no exponent to measure, so it is printed with precision minus one decimals;
        // precision 3 gives "0.00".
        if (value == 0) {
          OpDispatcher.pushString(String.format("%." + (precision - 1) + "f", (double) (value)), expressionContext);
          return;
        }
        // Builds a scientific pattern with precision significant digits, for example "0.000E0" for
        // precision 4; precision 1 gives "0E0".
        StringBuilder b = new StringBuilder("0");
        if (precision != 1) {
          b.append(".");
          for (int i = 0; i < precision - 1; i += 1) {
            b.append("0");
          }
        }
        b.append("E0");
        DecimalFormat df = new DecimalFormat(b.toString());
        String num = df.format((double) (value));
        // Exponent form is kept when the magnitude reaches 10 to the power of precision or is
        // within one millionth of zero. 12345 with precision 2 formats as "1.2E4" and becomes
        // "1.2e+4"; 0.00000123 becomes "1.2e-6", and no plus sign is added there.
        if (Math.abs(value) >= java.lang.Math.pow(10, precision) || value > -0.000001 && value < 0.000001) {
          b = new StringBuilder(num.replace("E", "e"));
          if (b.indexOf("e-") == -1) {
            b.insert(b.indexOf("e") + 1, "+");
          }
        } else {
          // Otherwise the exponent sets the fraction length: 123.456 with precision 4 formats as
          // "1.235E2", giving 4 - 2 - 1 = 1 decimal and "123.5"; 0.0123 with precision 2 has
          // exponent -2, giving 3 decimals and "0.012".
          int afterPointLength = precision - Integer.parseInt(num.split("E")[1]) - 1;
          b = new StringBuilder("0");
          if (afterPointLength != 0) {
            b.append(".");
            for (int i = 0; i < afterPointLength; i += 1) {
              b.append("0");
            }
          }
          df = new DecimalFormat(b.toString());
          b = new StringBuilder(df.format(value));
        }
        OpDispatcher.pushString(b.toString(), expressionContext);
        return;
      }
    }
    // Without a usable precision the value is printed through formatNumber, so 3.0 prints "3" and
    // 0.1 prints "0.1".
    OpDispatcher.pushString("" + formatNumber(value), expressionContext);
    return;
  }

  /**
   * Integral values are printed as a long with "%d" to drop the ".0" that Double.toString would
   * add; 7.0 gives "7" and 7.25 gives "7.25".
   */
  private static String formatNumber(double value) {
    return value % 1 == 0.0 ? String.format("%d", (long) value) : Double.toString(value);
  }

  /**
   * Pushes true only for an argument whose isNumber check passes and whose double is neither NaN
   * nor infinite; a missing argument or a non-number pushes false without any conversion.
   */
  public static void isFinite(ExpressionContext expressionContext) {
    if (OpDispatcher.getArgCount(expressionContext) == 0) {
      OpDispatcher.pushBoolean(false, expressionContext);
    } else {
      JsValue value = OpDispatcher.getArg(0, expressionContext);
      if (!value.isNumber() || Double.isNaN(value.toDouble())) {
        OpDispatcher.pushBoolean(false, expressionContext);
      } else {
        OpDispatcher.pushBoolean(!Double.isInfinite(value.toDouble()), expressionContext);
      }
    }
  }

  /**
   * Plain Java counterpart of isFinite for callers that already hold a double.
   */
  public static boolean isFiniteNumber(double value) {
    if (Double.isNaN(value)) {
      return false;
    }
    return !Double.isInfinite(value);
  }

  /**
   * Tests integrality without converting the argument, so numeric strings and other types push
   * false.
   */
  public static void isInteger(ExpressionContext expressionContext) {
    if (OpDispatcher.getArgCount(expressionContext) == 0) {
      OpDispatcher.pushBoolean(false, expressionContext);
    } else {
      JsValue value = OpDispatcher.getArg(0, expressionContext);
      if (value.type == 4) {
        // The remainder of a long divided by 1 is 0 for every long, so any argument of type 4
        // pushes true.
        OpDispatcher.pushBoolean(value.longValue % 1 == 0L, expressionContext);
      } else if (value.type == 3) {
        // NaN and both infinities give NaN for % 1, which never equals 0.0, so they push false.
        OpDispatcher.pushBoolean(value.doubleValue % 1 == 0.0, expressionContext);
      } else {
        OpDispatcher.pushBoolean(false, expressionContext);
      }
    }
  }

  public static void isNaN(ExpressionContext expressionContext) {
    if (OpDispatcher.getArgCount(expressionContext) == 0) {
      OpDispatcher.pushBoolean(false, expressionContext);
    } else {
      OpDispatcher.pushBoolean(Double.isNaN(OpDispatcher.getArg(0, expressionContext).toDouble()), expressionContext);
    }
  }

  /**
   * Pushes true for integral values whose magnitude is at most 2^53 - 1, the limit pushed by
   * pushMaxSafeInteger.
   */
  public static void isSafeInteger(ExpressionContext expressionContext) {
    if (OpDispatcher.getArgCount(expressionContext) == 0) {
      OpDispatcher.pushBoolean(false, expressionContext);
    } else {
      JsValue numberArg = OpDispatcher.getArg(0, expressionContext);
      if (numberArg.type == 4) {
        double value = numberArg.toLong();
        // The long is widened to double before comparison; 2^53 - 1 = 9007199254740991 is exactly
        // representable, so that bound compares exactly.
        OpDispatcher.pushBoolean(value >= -(Math.pow(2, 53) - 1) && value <= Math.pow(2, 53) - 1, expressionContext);
      } else if (numberArg.type == 3) {
        double value = numberArg.toDouble();
        // Fractional values, NaN and the infinities fail this remainder test and push false before
        // the range check is reached.
        if (value % 1 == 0.0) {
          OpDispatcher.pushBoolean(value >= -(Math.pow(2, 53) - 1) && value <= Math.pow(2, 53) - 1, expressionContext);
        } else {
          OpDispatcher.pushBoolean(false, expressionContext);
        }
      } else {
        OpDispatcher.pushBoolean(false, expressionContext);
      }
    }
  }

  /**
   * These constants are pushed as doubles; 2^53 - 1 is exact in double, so the value is
   * 9007199254740991.0.
   */
  public static void pushMaxSafeInteger(ExpressionContext expressionContext) {
    OpDispatcher.pushDouble(Math.pow(2, 53) - 1, expressionContext);
  }

  public static void pushMaxValue(ExpressionContext expressionContext) {
    OpDispatcher.pushDouble(Double.MAX_VALUE, expressionContext);
  }

  public static void pushMinSafeInteger(ExpressionContext expressionContext) {
    OpDispatcher.pushDouble(-(Math.pow(2, 53) - 1), expressionContext);
  }

  /**
   * Double.MIN_VALUE is the smallest positive double, not the most negative one.
   */
  public static void pushMinValue(ExpressionContext expressionContext) {
    OpDispatcher.pushDouble(Double.MIN_VALUE, expressionContext);
  }

  public static void pushNaN(ExpressionContext expressionContext) {
    OpDispatcher.pushDouble(Double.NaN, expressionContext);
  }

  public static void pushNegativeInfinity(ExpressionContext expressionContext) {
    OpDispatcher.pushDouble(Double.NEGATIVE_INFINITY, expressionContext);
  }

  public static void pushPositiveInfinity(ExpressionContext expressionContext) {
    OpDispatcher.pushDouble(Double.POSITIVE_INFINITY, expressionContext);
  }

  /**
   * Numbers of type 4 or 3 are converted directly; anything else goes through toString and
   * Double.parseDouble, and any exception pushes NaN.
   */
  public static void parseFloat(ExpressionContext expressionContext) {
    JsValue arg = OpDispatcher.getArg(0, expressionContext);
    if (arg.type == 4 || arg.type == 3) {
      OpDispatcher.pushDouble(arg.toDouble(), expressionContext);
    } else {
      String str = arg.toString();
      try {
        // Double.parseDouble needs the whole trimmed string to be a number, so "12px" pushes NaN
        // while " 1e3 " pushes 1000.0.
        OpDispatcher.pushDouble(Double.parseDouble(str), expressionContext);
      } catch (Exception e) {
        OpDispatcher.pushDouble(Double.NaN, expressionContext);
      }
    }
  }

  /**
   * Parses a leading integer from a string in a radix that is given or detected, skipping leading
   * spaces, a sign and a hex prefix, stopping at the first invalid digit and clamping on overflow
   * to Long.MIN_VALUE or Long.MAX_VALUE.
   */
  public static void parseInt(ExpressionContext expressionContext) {
    JsValue xstr = OpDispatcher.getArg(0, expressionContext);
    String str = "";
    switch (xstr.type) {
      case 2:
        // A null stringValue is treated as empty, which later pushes NaN.
        str = xstr.stringValue == null ? "" : xstr.stringValue;
        break;
      case 3:
      case 4:
        // Numeric operands skip string parsing; toInt truncates them, and the result is pushed as
        // a long.
        OpDispatcher.pushLong(xstr.toInt(), expressionContext);
        return;
      default:
        // Other types are converted through JsOperations.toStr; a null result leaves the string
        // empty.
        JsValue luaValue = JsOperations.toStr(expressionContext, xstr);
        if (luaValue != null) {
          str = luaValue.toString();
        }
    }
    int argCount = OpDispatcher.getArgCount(expressionContext);
    JsValue radix = argCount > 1 ? OpDispatcher.getArg(1, expressionContext) : JsValue.getUndefined();
    // 默认为10进制
    int radixJudge;
    // Auto detection applies for a single argument, a radix of type 7 or a radix that converts to
    // 0. It looks only at the first two characters, so " 0x1f" is not detected here but is still
    // caught by the prefix step below.
    if (argCount == 1 || radix.type == 7 || (radixJudge = ValueConverter.toInt(radix)) == 0) {
      if (str.length() > 1 && str.charAt(0) == '0' && (str.charAt(1) == 'x' || str.charAt(1) == 'X')) {
        radixJudge = 16;
      } else {
        radixJudge = 10;
      }
    }

    // Radixes outside Character.MIN_RADIX to MAX_RADIX (2 to 36) and empty strings push NaN rather
    // than throwing.
    if (radixJudge < Character.MIN_RADIX || radixJudge > Character.MAX_RADIX || str.equals("")) {
      OpDispatcher.pushDouble(Double.NaN, expressionContext);
      return;
    }
    int cur = 0;
    int str_len = str.length();
    // consume whitespaces
    while (cur < str_len && Character.isSpaceChar(str.charAt(cur))) {
      cur++;
    }

    if (cur == str_len) {
      OpDispatcher.pushDouble(Double.NaN, expressionContext);
      return;
    }
    boolean neg_flag = false;
    long limit = -Long.MAX_VALUE;
    // A minus sign lowers the limit to Long.MIN_VALUE so the negative accumulator can hold its
    // full range; without a sign the limit stays at -Long.MAX_VALUE.
    switch (str.charAt(cur)) {
      case '-':
        neg_flag = true;
        limit = Long.MIN_VALUE;
        // falls through
      case '+':
        if (str_len == ++cur) { // sign symbols at the end of string
          OpDispatcher.pushDouble(Double.NaN, expressionContext);
          return;
        }
        break;
    }
    int parse_radix = radixJudge;
    // Ignore HEX prefix
    if (str.charAt(cur) == '0' && cur + 1 < str_len) {
      final char ch = str.charAt(cur + 1);
      if (ch == 'x' || ch == 'X') {
        cur += 2;
        if (cur == str_len) {
          OpDispatcher.pushDouble(Double.NaN, expressionContext);
          return;
        }
        parse_radix = 16;
      }
    }

    long result = 0, multmin = limit / parse_radix, digit;
    /*
     * the result is accumulated as a negative number so that Long.MIN_VALUE fits;
     * overflow is checked with (result < multmin) and against limit
     */
    int start = cur;
    while (cur < str_len) {
      digit = Character.digit(str.charAt(cur++), parse_radix);
      // An invalid first digit pushes NaN; a later invalid digit ends parsing with what has been
      // read, so "12px" pushes 12.
      if (digit < 0) {
        if (cur == start + 1) {
          OpDispatcher.pushDouble(Double.NaN, expressionContext);
        } else {
          OpDispatcher.pushLong(neg_flag ? result : -result, expressionContext);
        }
        return;
      }

      // If multiplying by the radix would overflow, the clamped extreme is pushed instead of a
      // wrapped value.
      if (result < multmin) {
        OpDispatcher.pushLong(neg_flag ? Long.MIN_VALUE : Long.MAX_VALUE, expressionContext);
        return;
      }
      result *= parse_radix;
      // The second overflow check covers subtracting the digit; "-9223372036854775808" passes both
      // checks and yields Long.MIN_VALUE.
      if (result < limit + digit) {
        OpDispatcher.pushLong(neg_flag ? Long.MIN_VALUE : Long.MAX_VALUE, expressionContext);
        return;
      }
      result -= digit;
    }
    // Trace for "  -42": two spaces are skipped, the sign is read, the accumulator goes 0, -4,
    // -42, and the negative flag keeps -42.
    OpDispatcher.pushLong(neg_flag ? result : -result, expressionContext);
  }

  /**
   * Simpler parser built on Java parsing: numbers are truncated with toInt, and strings use
   * Double.parseDouble in radix 10 or Long.parseLong in other radixes, pushing NaN on any failure.
   */
  public static void parseIntFallback(ExpressionContext expressionContext) {
    JsValue arg = OpDispatcher.getArg(0, expressionContext);
    if (arg.type == 4 || arg.type == 3) {
      OpDispatcher.pushLong(arg.toInt(), expressionContext);
    } else {
      String str = arg.toString();
      boolean useAutoDetection = false;
      int radix = 16;
      // A radix of 0 or no radix argument means radix 10 with prefix detection, 16 keeps
      // detection, and any other value is used as given; auto detection is then off.
      if (OpDispatcher.getArgCount(expressionContext) >= 2) {
        JsValue radix1 = OpDispatcher.getArg(1, expressionContext);
        radix = ValueConverter.toInt(radix1);
        switch (radix) {
          case 0:
            useAutoDetection = true;
            radix = 10;
            break;
          case 16:
            useAutoDetection = true;
            break;
        }
      } else {
        useAutoDetection = true;
        radix = 10;
      }
      if (useAutoDetection) {
        // The regex removes a leading sign together with "0x", so the sign is lost: "-0x10" parses
        // as "10" in radix 16 and pushes 16.
        String newStr = str.replaceAll("^[\\+\\-]?0[xX]", "");
        if (!str.equals(newStr)) {
          str = newStr;
          radix = 16;
        }
      }
      if (radix == 10) {
        try {
          // The string must parse entirely as a double and lie strictly inside the long range; the
          // cast then truncates, so "12.7" pushes 12, "1e3" pushes 1000 and "12px" pushes NaN.
          if (Double.parseDouble(str) < (long) Long.MAX_VALUE && Double.parseDouble(str) > (long) Long.MIN_VALUE) {
            OpDispatcher.pushLong((long) Double.parseDouble(str), expressionContext);
          } else {
            OpDispatcher.pushDouble(Double.NaN, expressionContext);
          }
        } catch (Exception e) {
          OpDispatcher.pushDouble(Double.NaN, expressionContext);
        }
      } else {
        try {
          // Long.parseLong needs every character to be a digit of the radix, and it throws for
          // radixes outside 2 to 36, so those cases push NaN.
          OpDispatcher.pushLong(Long.parseLong(str, radix), expressionContext);
        } catch (Exception e) {
          OpDispatcher.pushDouble(Double.NaN, expressionContext);
        }
      }
    }
  }

  /**
   * Formats the receiver in exponent notation with HALF_UP rounding; unlike toExponential2, there
   * is no range check on the digit count.
   */
  public static void toExponentialAuto(ExpressionContext expressionContext) {
    JsValue receiver = OpDispatcher.getArg(0, expressionContext);
    if (receiver.type == 10 || receiver.type == 7) {
      OpDispatcher.pushUndefined(expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      OpDispatcher.getArg(1, expressionContext);
    }
    double value = OpDispatcher.getArg(0, expressionContext).toDouble();
    if (Double.isNaN(value)) {
      OpDispatcher.pushString("NaN", expressionContext);
      return;
    }
    if (value == (Double.POSITIVE_INFINITY)) {
      OpDispatcher.pushString("Infinity", expressionContext);
      return;
    }
    if (value == (Double.NEGATIVE_INFINITY)) {
      OpDispatcher.pushString("-Infinity", expressionContext);
      return;
    }
    StringBuilder builder = new StringBuilder("0");
    if (OpDispatcher.getArgCount(expressionContext) >= 2) {
      JsValue arg = OpDispatcher.getArg(1, expressionContext);
      if (arg.type != 7) {
        // A count of 2 builds "0.00E0", so 123.456 formats as "1.23E2" and is pushed as "1.23e+2".
        int fractionDigits = arg.toInt();
        if (fractionDigits >= 0) {
          if (fractionDigits != 0) {
            builder.append(".");
            for (int i = 0; i < fractionDigits; i++) {
              builder.append("0");
            }
          }
          builder.append("E0");
        }
      } else {
        // With no count, the pattern allows up to twenty optional fraction digits, so trailing
        // zeros are dropped: 1500 gives "1.5E3", which becomes "1.5e+3".
        builder.append(".####################");
        builder.append("E0");
      }
    } else {
      builder.append(".####################");
      builder.append("E0");
    }
    DecimalFormat format = new DecimalFormat(builder.toString());
    // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 1.25 with one digit rounds to
    // "1.3e+0", not "1.2e+0".
    format.setRoundingMode(RoundingMode.HALF_UP);
    String exponential = format.format(value);
    builder = new StringBuilder(exponential.replace("E", "e"));
    // DecimalFormat writes positive exponents without a sign, so "+" is inserted after the "e";
    // negative exponents such as "1.5e-4" already carry one.
    if (builder.indexOf("e-") == -1) {
      builder.insert(builder.indexOf("e") + 1, "+");
    }
    OpDispatcher.pushString(builder.toString(), expressionContext);
  }

  /**
   * Same precision formatting as toPrecision2, except that a precision outside 1 to 100 pushes the
   * formatNumber string instead of raising an error.
   */
  public static void toFixedOrPrecision(ExpressionContext expressionContext) {
    JsValue receiver = OpDispatcher.getArg(0, expressionContext);
    if (receiver.type == 10 || receiver.type == 7) {
      OpDispatcher.pushUndefined(expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      OpDispatcher.getArg(1, expressionContext);
    }
    double value = OpDispatcher.getArg(0, expressionContext).toDouble();
    if (Double.isNaN(value)) {
      OpDispatcher.pushString("NaN", expressionContext);
      return;
    }
    if (value == (Double.POSITIVE_INFINITY)) {
      OpDispatcher.pushString("Infinity", expressionContext);
      return;
    }
    if (value == (Double.NEGATIVE_INFINITY)) {
      OpDispatcher.pushString("-Infinity", expressionContext);
      return;
    }
    String intStr = formatNumber(value);
    if (OpDispatcher.getArgCount(expressionContext) >= 2) {
      int precision = 0;
      JsValue luaValue = OpDispatcher.getArg(1, expressionContext);
      if (luaValue.type != 7) {
        precision = luaValue.toInt();
        // Out-of-range precision falls back to formatNumber, so 3.5 with precision 0 pushes "3.5".
        if (precision < 1 || precision > 100) {
          OpDispatcher.pushString(intStr, expressionContext);
          return;
        }
        if (value == 0) {
          OpDispatcher.pushString(String.format("%." + (precision - 1) + "f", (double) (value)), expressionContext);
          return;
        }
        StringBuilder b = new StringBuilder("0");
        if (precision != 1) {
          b.append(".");
          for (int i = 0; i < precision - 1; i += 1) {
            b.append("0");
          }
        }
        b.append("E0");
        DecimalFormat df = new DecimalFormat(b.toString());
        String num = df.format((double) (value));
        if (Math.abs(value) >= java.lang.Math.pow(10, precision) || value > -0.000001 && value < 0.000001) {
          b = new StringBuilder(num.replace("E", "e"));
          if (b.indexOf("e-") == -1) {
            b.insert(b.indexOf("e") + 1, "+");
          }
        } else {
          int afterPointLength = precision - Integer.parseInt(num.split("E")[1]) - 1;
          b = new StringBuilder("0");
          if (afterPointLength != 0) {
            b.append(".");
            for (int i = 0; i < afterPointLength; i += 1) {
              b.append("0");
            }
          }
          df = new DecimalFormat(b.toString());
          b = new StringBuilder(df.format(value));
        }
        OpDispatcher.pushString(b.toString(), expressionContext);
        return;
      }
    }
    OpDispatcher.pushString("" + formatNumber(value), expressionContext);
    return;
  }

  /**
   * Same radix conversion as toRadixString but without validating the radix.
   */
  public static void toStringWithRadix(ExpressionContext expressionContext) {
    JsValue receiver = OpDispatcher.getArg(0, expressionContext);
    if (receiver.type == 10 || receiver.type == 7) {
      OpDispatcher.pushUndefined(expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      OpDispatcher.getArg(1, expressionContext);
    }
    JsValue arg = OpDispatcher.getArg(0, expressionContext);
    int radix = 10;
    if (OpDispatcher.getArgCount(expressionContext) >= 2) {
      JsValue radixArg = OpDispatcher.getArg(1, expressionContext);
      if (radixArg.type != 7) {
        radix = radixArg.toInt();
      }
    }

    // For a radix outside 2 to 36, Long.toString uses radix 10, so radix 1 or 40 produces decimal
    // digits rather than an error.
    if (arg.type == 4) {
      OpDispatcher.pushString(Long.toString(arg.longValue, radix), expressionContext);
      return;
    }
    double value = arg.toDouble();
    if (Double.isNaN(value)) {
      OpDispatcher.pushString("NaN", expressionContext);
      return;
    }
    if (value == (Double.POSITIVE_INFINITY)) {
      OpDispatcher.pushString("Infinity", expressionContext);
      return;
    }
    if (value == (Double.NEGATIVE_INFINITY)) {
      OpDispatcher.pushString("-Infinity", expressionContext);
      return;
    }
    if (value % 1 == 0.0) {
      long original = (long) value;
      OpDispatcher.pushString(Long.toString(original, radix), expressionContext);
    } else {
      OpDispatcher.pushString(Double.toString(value), expressionContext);
    }
  }

  /**
   * Fixed-digit formatting like toFixed2 but without the 0 to 100 check; a count of zero or less
   * falls through to Math.round.
   */
  public static void roundToFixed(ExpressionContext expressionContext) {
    JsValue receiver = OpDispatcher.getArg(0, expressionContext);
    if (receiver.type == 10 || receiver.type == 7) {
      OpDispatcher.pushUndefined(expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      OpDispatcher.getArg(1, expressionContext);
    }
    JsValue arg = OpDispatcher.getArg(0, expressionContext);
    double value = arg.toDouble();
    if (Double.isNaN(value)) {
      OpDispatcher.pushString("NaN", expressionContext);
      return;
    }
    if (value == (Double.POSITIVE_INFINITY)) {
      OpDispatcher.pushString("Infinity", expressionContext);
      return;
    }
    if (value == (Double.NEGATIVE_INFINITY)) {
      OpDispatcher.pushString("-Infinity", expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      JsValue digitsArg = OpDispatcher.getArg(1, expressionContext);
      if (digitsArg.type != 7) {
        int fractionDigits = digitsArg.toInt();
        // Positive counts use the zero-padded DecimalFormat pattern with HALF_EVEN rounding, as in
        // toFixed2.
        if (fractionDigits > 0) {
          StringBuilder builder = new StringBuilder("0.");
          for (int i = 0; i < fractionDigits; i++) {
            builder.append("0");
          }
          DecimalFormat f = new DecimalFormat(builder.toString());
          OpDispatcher.pushString(f.format((double) (value)), expressionContext);
          return;
        }
      }
    }

    OpDispatcher.pushString("" + Math.round(value), expressionContext);
  }

  public static void toNumber(ExpressionContext expressionContext) {
    JsValue arg = OpDispatcher.getArg(0, expressionContext);
    if (arg.type == 2) {
      double a = 0.0;
      try {
        // A failed parse is logged through PLog and pushes 0.0, so "abc" or "" pushes 0 rather
        // than NaN.
        a = Double.valueOf(arg.getStringValue());
      } catch (Exception e) {
        PLog.e("lego", "Number() error");
      }
      OpDispatcher.pushDouble(a, expressionContext);
    } else {
      OpDispatcher.pushDouble(arg.toDouble(), expressionContext);
    }
  }

  /**
   * Ignores all arguments and pushes whatever the context accessor's getNumberCtor returns.
   */
  public static void valueOf(ExpressionContext expressionContext) {
    OpDispatcher.pushValue(expressionContext.getAccessor().getNumberCtor(expressionContext), expressionContext);
  }

  /**
   * Picks the push by the runtime class of payload; a payload that is neither Double nor Long
   * causes nothing to be pushed.
   */
  public static void toPrimitiveValue(ExpressionContext expressionContext) {
    JsValue arg = OpDispatcher.getArg(0, expressionContext);
    if (arg.payload instanceof Double) {
      OpDispatcher.pushDouble((double) arg.payload, expressionContext);
    } else if (arg.payload instanceof Long) {
      OpDispatcher.pushLong((long) arg.payload, expressionContext);
    }

  }

  /**
   * Pushes an eight-element array whose size matches the eight appends; entries 1 and 3 are the
   * safe-integer bounds stored as longs, while pushMaxSafeInteger and pushMinSafeInteger push them
   * as doubles.
   */
  public static void createNumberConstants(ExpressionContext expressionContext) {
    JsValue array = JsValue.newPresizedArrayWithPrototype(8, expressionContext);
    array.appendFast(new JsValue(2.220446049250313E-16));
    array.appendFast(new JsValue(9007199254740991L));
    array.appendFast(new JsValue(Double.MAX_VALUE));
    array.appendFast(new JsValue(-9007199254740991L));
    array.appendFast(new JsValue(Double.MIN_VALUE));
    array.appendFast(new JsValue(Double.NaN));
    array.appendFast(new JsValue(Double.NEGATIVE_INFINITY));
    array.appendFast(new JsValue(Double.POSITIVE_INFINITY));
    OpDispatcher.pushValue(array, expressionContext);
  }

  /**
   * Adds the first two arguments, pushing undefined when fewer than two are given.
   */
  public static void add(ExpressionContext expressionContext) {
    if (OpDispatcher.getArgCount(expressionContext) < 2) {
      OpDispatcher.pushUndefined(expressionContext);
      return;
    }
    JsValue left = OpDispatcher.getArg(0, expressionContext);
    JsValue right = OpDispatcher.getArg(1, expressionContext);
    // Two type 4 operands use long addition, which wraps on overflow (Long.MAX_VALUE + 1 gives
    // Long.MIN_VALUE); any other mix adds doubles, so 1 + 0.5 gives 1.5.
    if (left.type == 4 && right.type == 4) {
      OpDispatcher.pushLong(left.longValue + right.longValue, expressionContext);
    } else {
      OpDispatcher.pushDouble(left.toDouble() + right.toDouble(), expressionContext);
    }
  }

  /**
   * Exponent formatting like toExponentialAuto, but a count outside 0 to 100 is reported through
   * ErrorReporter before the pattern is built.
   */
  public static void toExponential2(ExpressionContext expressionContext) {
    JsValue receiver = OpDispatcher.getArg(0, expressionContext);
    if (receiver.type == 10 || receiver.type == 7) {
      OpDispatcher.pushUndefined(expressionContext);
      return;
    }
    if (OpDispatcher.getArgCount(expressionContext) > 1) {
      OpDispatcher.getArg(1, expressionContext);
    }
    double value = OpDispatcher.getArg(0, expressionContext).toDouble();
    if (Double.isNaN(value)) {
      OpDispatcher.pushString("NaN", expressionContext);
      return;
    }
    if (value == (Double.POSITIVE_INFINITY)) {
      OpDispatcher.pushString("Infinity", expressionContext);
      return;
    }
    if (value == (Double.NEGATIVE_INFINITY)) {
      OpDispatcher.pushString("-Infinity", expressionContext);
      return;
    }
    StringBuilder builder = new StringBuilder("0");
    if (OpDispatcher.getArgCount(expressionContext) >= 2) {
      JsValue arg = OpDispatcher.getArg(1, expressionContext);
      if (arg.type != 7) {
        int fractionDigits = arg.toInt();
        // The bounds match toFixed2, so accepted counts build at most a 100-digit fraction
        // pattern.
        if (fractionDigits > 100 || fractionDigits < 0) {
          ErrorReporter.throwNativeError(expressionContext, 1, "toExponential() fractionDigits argument must be between 0 and 100");
        }
        if (fractionDigits >= 0) {
          if (fractionDigits != 0) {
            builder.append(".");
            for (int i = 0; i < fractionDigits; i++) {
              builder.append("0");
            }
          }
          builder.append("E0");
        }
      } else {
        builder.append(".####################");
        builder.append("E0");
      }
    } else {
      builder.append(".####################");
      builder.append("E0");
    }
    DecimalFormat format = new DecimalFormat(builder.toString());
    format.setRoundingMode(RoundingMode.HALF_UP);
    String exponential = format.format(value);
    builder = new StringBuilder(exponential.replace("E", "e"));
    if (builder.indexOf("e-") == -1) {
      builder.insert(builder.indexOf("e") + 1, "+");
    }
    OpDispatcher.pushString(builder.toString(), expressionContext);
  }

  /**
   * The body is empty, so calling it prepares nothing.
   */
  public static void initialize() {
    
  }
}
