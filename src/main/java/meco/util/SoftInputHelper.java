/*
 * Resizes the content view of listed full-screen pages so it stays above the soft keyboard. The
 * singleton reads a JSON list of URL paths from the config source when constructed and re-reads it
 * on each update of that key. registerActivity attaches a global-layout listener, keyed by a
 * caller id, only when the URL holds the _pdd_fs=1 marker and its path is listed.
 * antiRegisterActivity removes the entry for that id and detaches its listener, so the two calls
 * pair up per id.
 */
package meco.util;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.config.ConfigListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import meco.core.InternalMeco;
import meco.logger.MLog;

public class SoftInputHelper {

  private static final String TAG = "meco.SoftInputHelper";

  private static final String CONFIG_KEY = "meco_soft_input_path_list";

  /**
   * Replaced wholesale by parseConfig. It stays empty when there is no config delegate or no
   * config, and then registerActivity accepts no page.
   */
  private static List<String> softInputConfigPathList = new ArrayList<>();

  private static final SoftInputHelper instance = new SoftInputHelper();

  /**
   * Maps each caller id to its live listener holder.
   */
  private static final Map<Long, SoftInputSetting> softInputSettingMap = new ConcurrentHashMap<>();

  public static SoftInputHelper get() {
    return instance;
  }

  /**
   * Runs once, when the class initializes instance. A null delegate leaves the list empty and
   * registers no listener, so later config changes are never picked up.
   */
  private SoftInputHelper() {
    ConfigSource configDelegate =
        InternalMeco.getInstance().getConfigDelegate();

    if (configDelegate == null) {
      MLog.i(TAG, "configDelegate is null");
      return;
    }

    parseConfig(configDelegate);

    configDelegate.registerConfigListener(CONFIG_KEY, new ConfigListener() {
      @Override
      public void onUpdate(String data) {
        // The pushed data is ignored; the value is fetched again from the delegate.
        parseConfig(configDelegate);
      }
    });
  }

  private void parseConfig(ConfigSource configLoader) {
    String config = configLoader.getConfig(CONFIG_KEY, "");

    // An empty value keeps the previous list rather than clearing it.
    if (TextUtils.isEmpty(config)) {
      MLog.i(TAG, "parseConfig: config is empty");
      return;
    }

    Gson gson = new Gson();
    // Expects a JSON string array such as ["/a","/b"]; malformed JSON makes Gson throw out of this
    // method.
    softInputConfigPathList = gson.fromJson(config, new TypeToken<List<String>>() {
    }.getType());

    MLog.i(TAG, "softInputConfigPathList is %s", softInputConfigPathList);
  }

  public void antiRegisterActivity(long meco_id, Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      MLog.i(TAG, "antiRegisterActivity: do not support less than JELLY_BEAN");
      return;
    }

    MLog.i(TAG, "antiRegisterActivity: activity is %s", activity);

    // An unknown id leaves the map unchanged, and there is no listener to remove.
    SoftInputSetting softInputSetting = softInputSettingMap.get(meco_id);
    softInputSettingMap.remove(meco_id);

    if (softInputSetting != null) {
      softInputSetting.removeListener();
    }
  }

  public void registerActivity(long meco_id, Activity activity, String url) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      MLog.i(TAG, "registerActivity: do not support less than JELLY_BEAN");
      return;
    }

    // The marker is matched anywhere in the raw string. Only the URL's path, not its query, is
    // then compared exactly against the list.
    if (!url.contains("_pdd_fs=1")) {
      MLog.i(TAG, "registerActivity: only support immerse page");
      return;
    }

    Uri uri = Uri.parse(url);

    String pagePath = uri.getPath();

    if (!softInputConfigPathList.contains(pagePath)) {
      MLog.i(TAG, "registerActivity： page path do not belong to config list");
      return;
    }

    MLog.i(TAG, "registerActivity： activity is %s, pagePath is %s", activity, pagePath);

    SoftInputSetting softInputSetting = new SoftInputSetting(activity);

    // A second registration with the same id replaces the map entry and removes the earlier
    // listener.
    SoftInputSetting previous = softInputSettingMap.put(meco_id, softInputSetting);
    if (previous != null) {
      previous.removeListener();
    }
  }

  /**
   * Non-static inner class that tracks the first child of the activity's android.R.id.content
   * frame and rewrites its layout height.
   */
  private class SoftInputSetting {
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout callback always counts as a change.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    /**
     * The child's height at the first callback is kept as the height restored once the keyboard
     * hides.
     */
    private boolean mIsFirstResize = true;
    private int mChildOfContentSize = 0;

    /**
     * Requires the content view to be a FrameLayout with at least one child, otherwise the cast or
     * getChildAt fails. The listener only fires on later layout passes.
     */
    public SoftInputSetting(Activity activity) {

      final SoftInputSetting that = this;

      listener = () -> that.possiblyResizeChildOfContent();
      FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
      mChildOfContent = content.getChildAt(0);
      mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(listener);

      frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private int computeUsableHeight() {
      Rect r = new Rect();
      mChildOfContent.getWindowVisibleDisplayFrame(r);
      return (r.bottom - r.top);
    }

    /**
     * 布局变化时根据软键盘是否弹出调整 content 的高度，软键盘收起后恢复原来的高度
     */
    private void possiblyResizeChildOfContent() {
      if (mIsFirstResize) {
        mChildOfContentSize = mChildOfContent.getHeight();
        mIsFirstResize = false;
      }

      int usableHeightNow = computeUsableHeight();
      // With root height 2000 and a visible frame of 1200, the difference is 800, above 2000/4 =
      // 500, so the height becomes 1200. A later frame of 1900 gives a difference of 100, so the
      // saved height is restored.
      if (usableHeightNow != usableHeightPrevious) {
        int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
        if (heightDifference > (usableHeightSansKeyboard / 4)) {
          // keyboard probably just became visible
          MLog.i(TAG, "possiblyResizeChildOfContent: keyboard became visible");

          frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
        } else {
          MLog.i(TAG, "possiblyResizeChildOfContent: keyboard became hidden");
          // keyboard probably just became hidden
          frameLayoutParams.height = mChildOfContentSize;
        }
        mChildOfContent.requestLayout();
        // Recorded only after a change, so repeated callbacks with the same visible height do
        // nothing.
        usableHeightPrevious = usableHeightNow;
      }
    }

    /**
     * removeOnGlobalLayoutListener needs API 16, matching the JELLY_BEAN guards. Nulling listener
     * makes a second call a no-op.
     */
    public void removeListener() {
      if (listener != null) {
        mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        listener = null;
      }
    }
  }
}
