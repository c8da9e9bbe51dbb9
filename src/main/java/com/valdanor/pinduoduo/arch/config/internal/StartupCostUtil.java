/*
 * Static helpers for timing logs, MD5 checks and parsing non-negative digit strings; they hold no
 * state.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import okio.ByteString;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.security.MessageDigest;

public class StartupCostUtil {

   /**
    * start must come from SystemClock.elapsedRealtime(); zero or negative logs only the tag,
    * prefixed with the thread name.
    */
   public static void logStartupCost(String tag, long start) {
      tag = Thread.currentThread().getName() + " : " + tag;
      if (start > 0) {
         long cost = SystemClock.elapsedRealtime() - start;
         Logger.i("PinRC.StartupCost", tag + " cost: " + cost + "ms");
      } else {
         Logger.i("PinRC.StartupCost", tag);

      }
   }

   public static boolean verifyMd5(byte[] data, String md5) {
      boolean match;
      try {
         // The digest is hex-encoded and compared ignoring case; any exception, such as null data,
         // yields false.
         match = ByteString.of(MessageDigest.getInstance("md5").digest(data)).hex().equalsIgnoreCase(md5);
      } catch (Exception e) {
         match = false;
      }
      return match;
   }


   /**
    * Accepts ASCII digits only: "42" gives 42, while "4a", "-5", empty or null give -1, so -1
    * marks a rejected input.
    */
   public static long parseLong(String input) {
      if (TextUtils.isEmpty(input)) return -1L;
      long number = 0L;
      for (int i = 0; i < NullSafeOps.safeStringLength(input); i++) {
         int digit = input.charAt(i) - '0';
         if (digit < 0 || digit > 9) {
            return -1L;
         }
         number = 10 * number + digit;
      }
      return number;
   }


   public static String md5Hex(final String strInput) {
      String result = "";
      if (TextUtils.isEmpty(strInput)) {
         return result;
      }
      try {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         byte[] bytes = md5.digest(strInput.getBytes());
         for (byte b : bytes) {
            // Masking with 0xFF avoids negative hex for high bytes; single digits are zero-padded,
            // so 0x0A becomes "0a" and the result has 32 chars.
            String str = Integer.toHexString(b & 0xFF);
            if (str.length() == 1) {
               result += "0" + str;
            } else {
               result += str;
            }
         }
      } catch (Exception e) {
         Logger.e("PinRC.StartupCost", "md5 exception", e);
      }
      return result;
   }
}
