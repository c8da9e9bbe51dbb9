/*
 * Mutable 2D float point with vector arithmetic. Instance methods change this point and return it
 * for chaining, while static methods leave their arguments alone and return a new point. Division
 * treats any divisor whose magnitude is below precision as zero, logs it and skips the division.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import com.valdanor.core.log.Logger;

public class XmMCPoint implements Cloneable {
   public float x = 0.0F;
   public float y = 0.0F;
   /**
    * Magnitude below which a divisor component counts as zero, namely 0.00001.
    */
   static float precision = 1.0E-5F;
   public XmMCPoint() {
   }

   public static XmMCPoint add(XmMCPoint first, XmMCPoint second) {
      return new XmMCPoint(first.x + second.x, first.y + second.y);
   }

   public XmMCPoint add(XmMCPoint other) {
      this.x += other.x;
      this.y += other.y;
      return this;
   }

   public XmMCPoint add(float value) {
      this.x += value;
      this.y += value;
      return this;
   }

   /**
    * Copies x and y field by field; if the clone throws, the error is logged and null is returned.
    */
   public Object clone() {
      XmMCPoint point = null;

      try {
         point = (XmMCPoint)super.clone();
      } catch (Exception e) {
         Logger.e("XmMCPoint", e);
      }
      return point;
   }

   public final float distance(XmMCPoint other) {
      return distance(this, other);
   }

   /**
    * Euclidean distance: from (1, 1) to (4, 5), the differences 3 and 4 give 5.
    */
   public static final float distance(XmMCPoint first, XmMCPoint second) {
      return length(first.x - second.x, first.y - second.y);
   }

   /**
    * If either divisor component is below precision, the result is a copy of the dividend, so (6,
    * 6) divided by (0.000001, 2) gives (6, 6), not (6, 3).
    */
   public static XmMCPoint divide(XmMCPoint dividend, XmMCPoint divisor) {
      if (!(Math.abs(divisor.x) < precision) && !(Math.abs(divisor.y) < precision)) {
         return new XmMCPoint(dividend.x / divisor.x, dividend.y / divisor.y);
      }
      Logger.e("PDDMCPoint", "Divisor cannot be zero ！！！");
      return new XmMCPoint(dividend);
   }

   /**
    * A near-zero divisor leaves the point unchanged and only logs; otherwise both coordinates are
    * divided by it.
    */
   public XmMCPoint divide(float divisor) {
      if (Math.abs(divisor) < precision) {
         Logger.e("PDDMCPoint", "Divisor cannot be zero ！！！");
      } else {
         float value = this.x;
         this.x = value / divisor;
         value = this.y;
         this.y = value / divisor;
      }
      return this;
   }

   public XmMCPoint divide(XmMCPoint divisor) {
      if (Math.abs(divisor.x) < precision || Math.abs(divisor.y) < precision) {
         Logger.e("PDDMCPoint", "Divisor cannot be zero ！！！");
         return this;
      } else {
         float value = this.x;
         this.x = value / divisor.x;
         value = this.y;
         this.y = value / divisor.y;
         return this;
      }
   }

   public final float length() {
      return length(this.x, this.y);
   }

   /**
    * The squares are summed in float before widening to double, so very large components can
    * overflow to infinity.
    */
   public static final float length(float dx, float dy) {
      return (float) Math.sqrt((double) (dx * dx + dy * dy));
   }

   /**
    * Linear blend toward other: ratio 0 keeps this point, ratio 1 copies other, and with ratio
    * 0.25 an x of 0 moving toward 8 becomes 2.
    */
   public XmMCPoint mix(XmMCPoint other, float ratio) {
      this.x = this.x * (1.0F - ratio) + other.x * ratio;
      this.y = this.y * (1.0F - ratio) + other.y * ratio;
      return this;
   }

   public static XmMCPoint multiply(XmMCPoint first, XmMCPoint second) {
      return new XmMCPoint(first.x * second.x, first.y * second.y);
   }

   public XmMCPoint multiply(XmMCPoint other) {
      this.x *= other.x;
      this.y *= other.y;
      return this;
   }

   public XmMCPoint multiply(float value) {
      this.x *= value;
      this.y *= value;
      return this;
   }

   public void setXY(float x, float y) {
      this.x = x;
      this.y = y;
   }

   public static XmMCPoint subtract(XmMCPoint first, XmMCPoint second) {
      return new XmMCPoint(first.x - second.x, first.y - second.y);
   }

   public XmMCPoint subtract(XmMCPoint other) {
      this.x -= other.x;
      this.y -= other.y;
      return this;
   }

   public XmMCPoint subtract(float value) {
      this.x -= value;
      this.y -= value;
      return this;
   }

   public XmMCPoint(float x, float y) {
      this.x = x;
      this.y = y;
   }

   public XmMCPoint(XmMCPoint point) {
      this(point.x, point.y);
   }
}
