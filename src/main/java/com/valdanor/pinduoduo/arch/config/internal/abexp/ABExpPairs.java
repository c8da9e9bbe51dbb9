/*
 * Loads the report-tracking config list from the remote key "ab_center.new_report_config", and
 * defines the JSON-mapped types for experiment entries. The list is parsed lazily whenever it is
 * empty. The first parse that gets through fromJson also registers a single change listener, which
 * replaces the list with each new non-null content.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ABExpPairs {
  private static final String TAG = "Apollo.ABExpPairs";
  /**
   * Guards listener registration so that concurrent or repeated parses register it once.
   */
  private AtomicBoolean hasRegistered = new AtomicBoolean(false);
  /**
   * Replaced wholesale rather than mutated; after a parse it holds whatever list Gson builds,
   * which is an ArrayList by default.
   */
  private List<AbExpTrackConfigModel> abExpTrackNewConfigModels = new CopyOnWriteArrayList<>();

  public List<AbExpTrackConfigModel> getAbExpTrackNewConfigData(){
    // An empty list counts as not loaded, so an empty or missing config is parsed again on every
    // call.
    if (abExpTrackNewConfigModels == null || abExpTrackNewConfigModels.isEmpty()){
      return parseAbExpTrackNewConfig();
    }
    return abExpTrackNewConfigModels;
  }


  private List<AbExpTrackConfigModel> parseAbExpTrackNewConfig() {
    String expTrackDatas = RemoteConfig.getInstance().getStringOrDefault("ab_center.new_report_config", "");
    if (TextUtils.isEmpty(expTrackDatas)) {
      Logger.d(TAG, "parseAbExpTrackNewConfig expTrackDatas is empty");
      return abExpTrackNewConfigModels;
    }
    try {
      Gson gson = new Gson();
      abExpTrackNewConfigModels = gson.fromJson(expTrackDatas, new TypeToken<List<AbExpTrackConfigModel>>() {
      }.getType());
      // compareAndSet lets only the first caller register; it is reached only after fromJson has
      // succeeded.
      if (hasRegistered.compareAndSet(false, true)){
        RemoteConfig.instance().registerListener("ab_center.new_report_config", false, new ContentListener() {
          @Override public void onContentChanged(String key, String old, String content) {
            // Null content is ignored, so the previous list is kept.
            if (content != null) {
              abExpTrackNewConfigModels = gson.fromJson(content, new TypeToken<List<AbExpTrackConfigModel>>() {
              }.getType());
            }
          }
        });
        hasRegistered.set(true);
      }
      // Gson returns null for JSON such as "null"; swapping in an empty list keeps this path from
      // returning null.
      if(abExpTrackNewConfigModels == null){
        abExpTrackNewConfigModels = new CopyOnWriteArrayList<>();
      }
    } catch (Exception e) {
      // A parse failure leaves the previous list in place.
      Logger.e(TAG, "parseAbExpTrackNewConfig exception", e);
    }
    return abExpTrackNewConfigModels;
  }

  // exp的value都是字符串
  public static class ABExpItem {
    @SerializedName("k")
    public String key;
    @SerializedName("v")
    public String value;
    @SerializedName("t")
    public String tag;
    @SerializedName("d")
    public boolean delete;
    @SerializedName("s")
    public int strategy;
    /**
     * 1 marks value as base64 AES ciphertext, which ABExpNewStore.parse decrypts.
     */
    @SerializedName("e")
    public int encrypt;
    @SerializedName("vd")
    public String valueDigest;

    public void setKeyValue(String key, String value) {
      this.key = key;
      this.value = value;
    }

    /**
     * encrypt is left out of this output.
     */
    @Override
    public String toString() {
      return "ABExpItem{" +
              "key='" + key + '\'' +
              ", value='" + value + '\'' +
              ", tag='" + tag + '\'' +
              ", delete=" + delete +
              ", strategy=" + strategy +
              ", valueDigest='" + valueDigest + '\'' +
              '}';
    }
  }

  /**
   * type records which constructor filled the wrapper: TYPE_AB_EXP_ITEM sets abExpItem,
   * TYPE_PAGE_SN_KEYS sets pageSnKeys, and the other field stays null.
   */
  public static class ABExpItemWrapper {
    public final static int TYPE_AB_EXP_ITEM = 1;
    public final static int TYPE_PAGE_SN_KEYS = 2;

    // 数据类型描述符
    public int type;

    // 实体数据
    public ABExpItem abExpItem;

    // 页面 sn 键集合
    public List<String> pageSnKeys;

    ABExpItemWrapper(ABExpItem abExpItem) {
      this.abExpItem = abExpItem;
      this.type = TYPE_AB_EXP_ITEM;
    }

    ABExpItemWrapper(List<String> pageSnKeys) {
      this.pageSnKeys = pageSnKeys;
      this.type = TYPE_PAGE_SN_KEYS;
    }

    static ABExpItemWrapper createAbExpItem(ABExpItem item) {
      return new ABExpItemWrapper(item);
    }
  }
}
