/*
 * Source-only annotation holding string constants that name three home-launch business types: icon
 * preload, icon real load and goods rendering.
 */
package com.valdanor.pinduoduo.glide.monitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BusinessType {
    String HOME_LAUNCH_RENDER_ICON_PRELOAD = "home_launch_render_icon_preload";

    String HOME_LAUNCH_RENDER_ICON_REAL_LOAD = "home_launch_render_icon_real_load";

    String HOME_LAUNCH_RENDER_GOODS = "home_launch_render_goods";
}
