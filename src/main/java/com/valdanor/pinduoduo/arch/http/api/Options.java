/*
 * Per-request settings with getters and setters: flags, retry count, a policy bitmask, a priority
 * and a map of string extensions. clone() goes through the private constructor, which copies the
 * extension entries into the clone's own map. It also rebuilds the shard pair, so adding
 * extensions to the clone does not affect the original. customShardInfo is only ever assigned when
 * both parts are non-empty, so it stays null or holds two non-empty strings.
 */
package com.valdanor.pinduoduo.arch.http.api;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Options implements Cloneable {
  // 请求到达服务器后优先级：
  // 高
  public static final int PRIORITY_HIGH_API = -2;
  //  普通
  public static final int PRIORITY_API = 0;
  // 低
  public static final int PRIORITY_LOW_API = 2;
  //  跟踪
  public static final int PRIORITY_TRACK = 4;
  //  消息
  public static final int PRIORITY_CMT = 6;
  // 使用短链
  public static final int POLICY_SHORT_LINK = 1;
  // 使用长链
  public static final int POLICY_LONG_LINK = 2;
  // 使用 PQuic
  public static final int POLICY_PQUIC = 1 << 2;
  // 使用 P-NET
  public static final int POLICY_PNET = 1 << 3;
  /**
   * API平台，可用于在Web和App之间，通过同一个路径 区分Web接口和App接口。
   * android_h5 表示 Android的H5。
   */
  public static final String EXTENSION_API_PLATFORM = "apiPlatform";
  /**
   * Web接口：android_h5
   * App接口: android
   */
  public static final String API_PLATFROM_ANDROID_H5 = "android_h5";
  /**
   * API平台：仅在app中使用
   */
  public static final String API_PLATFORM_ANDROID = "android";
  public static final String EXTENSION_PAGESN = "srcPageId";
  public static final String EXTENSION_TRACE_ID = "TraceId";
  public static final String EXTENSION_IS_FORCEANTITOKEN = "isForceAntiToken";
  public static final String EXTENSION_PROBE_API_SCENE = "probeApiScene";
  public static final String EXTENSION_IGNORE_WRAP_RISK = "ignoreWrapRisk";
  // 是否用sdk发起请求
  private boolean isSdk = true;
  // 是否需要cmt
  private boolean needCmt = false;
  // 是否需要压缩
  private boolean gzip = false;
  // 重试次数
  private int retryCnt = 0;
  /**
   * Transport choices are bit flags combined with OR. The default is 1 | 2 = 3; adding
   * POLICY_PQUIC (4) gives 7, and POLICY_PNET is 8.
   */
  private int policy = POLICY_SHORT_LINK | POLICY_LONG_LINK;
  private int priority = PRIORITY_API;
  private boolean standaloneCookie = false;

  /**
   * A ConcurrentHashMap rejects null keys and values. A null entry passed to addAllExtensions
   * therefore throws NullPointerException from putAll.
   */
  private Map<String,String> extensionMap = new ConcurrentHashMap<>();

  /**
   * Null until setCustomShardInfo receives a pair with both parts non-empty.
   */
  private Pair<String, String> customShardInfo;

  public Options() {
  }

  /**
   * Used only by clone(). The extension map is copied entry by entry, and the shard pair goes
   * through the same checks as the public setter.
   */
  private Options(
      boolean isSdk,
      boolean needCmt,
      boolean gzip,
      int retryCnt,
      int policy,
      int priority,
      boolean standaloneCookie, Map<String,String> extensionMap, Pair<String, String> customShardInfo) {
    this.isSdk = isSdk;
    this.needCmt = needCmt;
    this.gzip = gzip;
    this.retryCnt = retryCnt;
    this.policy = policy;
    this.priority = priority;
    this.standaloneCookie = standaloneCookie;
    addAllExtensions(extensionMap);
    setCustomShardInfo(customShardInfo);
  }


  public boolean isSdk() {
    return isSdk;
  }

  public void setSdk(boolean isSdk) {
    this.isSdk = isSdk;
  }

  public boolean isNeedCmt() {
    return needCmt;
  }

  public void setNeedCmt(boolean needCmt) {
    this.needCmt = needCmt;
  }

  public boolean isGzip() {
    return gzip;
  }

  public void setGzip(boolean gzip) {
    this.gzip = gzip;
  }

  public int getRetryCnt() {
    return retryCnt;
  }

  public void setRetryCnt(int retryCnt) {
    this.retryCnt = retryCnt;
  }

  public int getPolicy() {
    return policy;
  }

  public void setPolicy(int policy) {
    this.policy = policy;
  }

  public int getPriority() {
    return priority;
  }

  public Pair<String, String> getCustomShardInfo(){
    return customShardInfo;
  }

  public void setCustomShardInfo(Pair<String, String> pair) {
    // A null pair or an empty part is ignored and the previous value stays. For example, Pair("a",
    // "") leaves customShardInfo unchanged.
    if(pair != null && !TextUtils.isEmpty(pair.first) && !TextUtils.isEmpty(pair.second)){
      // A new Pair is stored, so this object never holds the caller's pair instance.
      customShardInfo = new Pair<>(pair.first, pair.second);
    }
  }

  public void addExtension(String key, String value){
    SafeCalls.put(extensionMap, key, value);
  }

  /**
   * Entries are added on top of the existing ones, and equal keys take the new value. A null map
   * is a no-op.
   */
  public void addAllExtensions(Map<String, String> map){
    if(map != null){
      extensionMap.putAll(map);
    }
  }

  /**
   * The result is cast to String, because every entry is stored as a String through addExtension
   * or addAllExtensions.
   */
  public String getExtension(String key){
    return (String) SafeCalls.get(extensionMap, key);
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public boolean isStandaloneCookie() {
    return standaloneCookie;
  }

  public void setStandaloneCookie(boolean standaloneCookie) {
    this.standaloneCookie = standaloneCookie;
  }

  @Override
  public Options clone() {
    // The clone starts with the same values. Its extension map and shard pair are new objects, so
    // later setter calls on either copy stay separate.
    return new Options(
        this.isSdk,
        this.needCmt,
        this.gzip,
        this.retryCnt,
        this.policy,
        this.priority,
        this.standaloneCookie,
        this.extensionMap,
        this.customShardInfo);
  }

  @Override
  public String toString() {
    return "Options{" +
        "isSdk=" + isSdk +
        ", needCmt=" + needCmt +
        ", gzip=" + gzip +
        ", retryCnt=" + retryCnt +
        ", policy=" + policy +
        ", priority=" + priority +
        ", standaloneCookie=" + standaloneCookie +
        ", customShardInfo=" + customShardInfo +
        ", extensionMap=" + extensionMap +
        '}';
  }

  /**
   * Source retention only: the annotation is discarded at compile time and cannot be seen at
   * runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Policy {
  }
}
