/*
 * Reads navigation-bar options from a page URL's query. The options are applied only on API 23 or
 * later and only when "_pdd_fs" is exactly "1" or "0". Otherwise every field keeps its default.
 */
package com.valdanor.pinduoduo.app_lego;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.lego.log.LegoLog;

import java.util.Set;

public class NavBarParams {
   private boolean fullScreen = false;
   /**
    * -1 is opaque white as an ARGB int.
    */
   private int navColor = -1;
   private int titleColor = SafeCalls.parseColorSafely("#333333");
   private int lineColor = SafeCalls.parseColorSafely("#D2D2D2");
   /**
    * Stays null unless "_pdd_sbs" is non-empty. "1" gives false, and any other value gives true.
    */
   private Boolean statusBarSwitch;

   public NavBarParams(String ssrUrl) {
      if (!TextUtils.isEmpty(ssrUrl)) {
         try {
            Uri uri = Uri.parse(ssrUrl);
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            if (queryParameterNames.contains("_pdd_fs") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               String fsValue = uri.getQueryParameter("_pdd_fs");
               if (TextUtils.equals("1", fsValue) || TextUtils.equals("0", fsValue)) {
                  this.fullScreen = TextUtils.equals("1", fsValue);
                  if (queryParameterNames.contains("_pdd_nc")) {
                     // The value is hex without the "#", so "FF0000" becomes "#FF0000". An invalid
                     // color throws, the catch below logs it, and fields not yet set keep their
                     // defaults.
                     this.navColor = Color.parseColor("#" + uri.getQueryParameter("_pdd_nc"));
                  }

                  if (queryParameterNames.contains("_pdd_tc")) {
                     this.titleColor = Color.parseColor("#" + uri.getQueryParameter("_pdd_tc"));
                  }

                  String sbsValue = uri.getQueryParameter("_pdd_sbs");
                  if (!TextUtils.isEmpty(sbsValue)) {
                     this.statusBarSwitch = !TextUtils.equals("1", sbsValue);
                  }
               }
            }
         } catch (Exception ex) {
            LegoLog.error("NavBarParams", NullSafeOps.safeExceptionMessage(ex));
         }

      }
   }

   public boolean isFullScreen() {
      return this.fullScreen;
   }

   public Integer getNavColor() {
      return this.navColor;
   }

   public Integer getTitleColor() {
      return this.titleColor;
   }

   public Boolean getStatusBarSwitch() {
      return this.statusBarSwitch;
   }

   public int getLineColor() {
      return this.lineColor;
   }
}
