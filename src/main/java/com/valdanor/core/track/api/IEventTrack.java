/*
 * Describes event tracking: with(...) on a fragment or a context opens a Builder. The append-style
 * calls add key/value pairs, op picks the kind of event, and track() ends the chain, returning a
 * map of strings. TranType is the value type that appendTrans accepts, fixed by each
 * implementation.
 */
package com.valdanor.core.track.api;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.Map;

public interface IEventTrack<TranType> {

  Builder<TranType> with(Fragment fragment);

  Builder<TranType> with(Context context);

  /**
   * value() codes are not unique: CLICK and CLICK_AD both give "click", and IMPR and IMPR_AD both
   * give "impr". So a code read back from a map cannot be turned into a single constant.
   */
  enum Op {

    // 点击
    CLICK("click"),

    // 自定义事件
    EVENT("event"),

    // 页面访问
    PV("pv"),

    // 性能
    PERF("perf"),

    // 曝光
    IMPR("impr"),

    // 有效的页面访问
    EPV("epv"),

    // 双击
    DBCLICK("dbclick"),

    // 点击广告元素
    CLICK_AD("click"),

    // 曝光广告
    IMPR_AD("impr"),

    // 粘贴
    PASTE("paste"),

    // 向右滑动
    RIGHT_SLIDE("right_slide"),

    // 向左滑动
    LEFT_SLIDE("left_slide"),

    // 向上滑动
    UP_SLIDE("up_slide"),

    // 向下滑动
    DOWN_SLIDE("down_slide"),

    // 长按
    PRESS("press");

    private String code;

    Op(String code) {
      this.code = code;
    }

    public String value() {
      return code;
    }
  }

  interface Builder<TranType> {

    Builder append(String key, String value);

    Builder append(String key, Object value);

    Builder append(String key, boolean value);

    Builder append(String key, int value);

    Builder appendIf(boolean condition, String key, String value);

    Builder appendSafely(String key, String value);

    Builder appendSafely(String key, Object value);

    Builder appendTrans(TranType first, TranType second, TranType third);

    /**
     * This is the keyed form of appendTrans; the overload above takes three values with no key.
     */
    Builder appendTrans(String key, TranType value);

    Builder op(Op op);

    Builder subOp(String subOp);

    Builder pddId();

    Builder rightSlide();

    Builder leftSlide();

    Builder mainSection();

    Builder pageElSn(int pageElSn);

    Builder impr();

    Builder click();

    Builder pageElement(String p);

    Builder pageSection(String pageSection);

    Builder listId(String listId);

    Builder idx(int idx);

    Builder realTime();

    Map<String, String> track();

    Map<String, String> getEventMap();
  }
}
