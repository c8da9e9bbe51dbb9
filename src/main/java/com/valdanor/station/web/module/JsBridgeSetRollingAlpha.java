/*
 * Lets a web page drive status-bar style changes from how far it has scrolled. setRollingAlpha
 * checks the context, Android version and parameters, then on the UI thread finds the scrollable
 * container from the activity or its page fragment, applies the zone for the current offset and
 * installs a scroll listener. processScroll maps each position to zone 1 (up to the top limit), 2
 * (between) or 3 (at or past the bottom limit), and processBoundaryScene reacts only when the zone
 * changes, keeping state in a StatusBarState shared by the setup and that listener.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.NotchUtils;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.interfaces.ScrollableView;
import com.valdanor.station.uikit.util.UiThreadHelper;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.WebActivity;
import com.valdanor.station.web.WebFragment;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.utils.WebImmersiveUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置页面滚动时"statusbar"样式的变化
 *
 */
public class JsBridgeSetRollingAlpha implements JsApiModule {
    private JsApiContext mJsApiContext;

    public static final String TAG = "Module_setRollingAlpha";

    /**
     * Reassigned on the UI thread by each setRollingAlpha call; when the activity is neither a
     * WebActivity nor a BaseStationActivity it keeps its earlier value, null on the first call.
     */
    private ScrollableView pageContainer;

    public static final int LIGHT = 1;

    public static final int DARK = 3;

    /**
     * Remembers the last zone in status, 0 before any, and the last recorded style; each
     * setRollingAlpha call creates one instance captured by its listener.
     */
    public static class StatusBarState {
        public int status = 0;
        private int style = 0;

        public int getStyle() {
            return style;
        }

        public void setStyle(int style) {
            this.style = style;
        }
    }

    /**
     * Does nothing unless the zone changed. Entering zone 1 enables scrolling only when the first
     * style is 3, and zone 3 only when the second style is 3; zone 2 reapplies the first style's
     * rule only when continuous is 1 and the previous zone was 3. With continuous 0, entering zone
     * 3, or zone 1 from a zone other than the initial 0, records that zone's number as the style.
     * The zone is stored last so the checks above see the previous one.
     */
    private void processBoundaryScene(StatusBarState status, int newStatus, int darkTheme1, int darkTheme2, int change) {
        if(status.status!=newStatus){
            PLog.i("AMUIControl","newStatus="+newStatus);
            switch (newStatus){
                case 1:
                    if(null!=pageContainer){
                        pageContainer.setScrollEnabled(darkTheme1 == 3);
                    }
                    PLog.i("AMUIControl","darkTheme: "+(darkTheme1 == 3));
                    if (change==0&&status.status!=0&&status.getStyle() != 1){
                        status.setStyle(1);
                    }
                    break;
                case 2:
                    if(change==1&&status.status==3){
                        if(null!=pageContainer){
                            pageContainer.setScrollEnabled(darkTheme1 == 3);
                        }
                    }
                    break;
                case 3:
                    if(null!=pageContainer){
                        pageContainer.setScrollEnabled(darkTheme2 == 3);
                    }
                    PLog.i("AMUIControl","darkTheme2: "+(darkTheme2 == 3));
                    if (change==0&&status.getStyle()!=3){
                        status.setStyle(3);
                    }
                    break;
            }
            status.status = newStatus;
        }
    }

    private int processScroll(int scrollY, int topLimit, int bottomLimit) {
        // Converts pixels to density-independent units, rounding half up; for scrollY 300 at
        // density 3.0, h is 100, which with limits 0 and 44 gives zone 3.
        int h = (int) (scrollY / ScreenUtil.getDisplayDensity() + 0.5f);
        if (h <= topLimit) {
            return 1;
        } else if (h >= bottomLimit) {
            return 3;
        } else {
            return 2;
        }
    }


    @Override
    public void setContext(JsApiContext apiContext) {
        this.mJsApiContext = apiContext;
    }

    @JsInterface
    public void setRollingAlpha(String jsonObject, JsApiCallback callback) {
        // Code 1003 marks a missing context and any unexpected exception; 1002 means a device
        // older than Android 6.0, and 1001 a parameter error.
        if(null==mJsApiContext||null==mJsApiContext.activity){
            callback.onResult(new JsApiReponse<>(false, 1003, "context is null", null));
            return;
        }
        if (!WebImmersiveUtils.isMarshmallowOrLater()) {
            callback.onResult(new JsApiReponse<>(false, 1002, "not support custom navigation bar", null));
            return;
        }
        try {
            JSONObject object = new JSONObject(jsonObject);
            JSONArray statusBarStyle = object.optJSONArray("status_bar_style");
            // Exactly two styles are needed: the first governs zones 1 and 2, the second zone 3.
            if (null == statusBarStyle || statusBarStyle.length() != 2) {
                callback.onResult(new JsApiReponse<>(false, 1001, "params error", null));
                PLog.e(TAG, "status bar style params error: " + " status_bar_style=" + statusBarStyle);
                return;
            }

            JSONArray offsets = object.optJSONArray("offset");
            // 对offsets数组校验, 参数错误的情况下,设置默认值
            if (null == offsets || offsets.length() != 2) {
                PLog.e(TAG, "offset params error: " + " offsets=" + offsets);
                // Falls back to limits of 0 and the activity's top safe inset instead of rejecting
                // the call.
                offsets = new JSONArray();
                offsets.put(0);
                offsets.put(NotchUtils.getSafeTopInset(mJsApiContext.activity));
            }

            //status bar 色变滚动条件
            int offset1 = offsets.optInt(0);
            int offset2 = offsets.optInt(1);

            //status bar 初始值 , 滚动变化值
            final int firstStyle = statusBarStyle.optInt(0);
            final int secondStyle = statusBarStyle.optInt(1);
            // An absent continuous key counts as 0; anything other than 0 or 1 is rejected.
            int continuousValue = object.optInt("continuous", 0);
            if (continuousValue != 0 && continuousValue != 1) {
                callback.onResult(new JsApiReponse<>(false, 1001, "params error", null));
                PLog.e(TAG, "continuous params error: " + " continuous=" + continuousValue);
                return;
            }

            final int offset = offset1;
            final int offsetMax = offset2;
            final int continuous = continuousValue;

            // The success reply below is sent without waiting for this block, so it only confirms
            // the parameters were accepted.
            UiThreadHelper.runOnUi(() -> {
                final StatusBarState status = new StatusBarState();
                if(mJsApiContext.activity instanceof WebActivity){
                    pageContainer = (WebActivity) mJsApiContext.activity;
                }else if(mJsApiContext.activity instanceof BaseStationActivity){
                    pageContainer = (WebFragment) ((BaseStationActivity) mJsApiContext.activity).getPageFragment();
                }
                // Both the initial zone and the scroll listener are set up only when the container
                // reports isAtBottom.
                if (null != pageContainer && pageContainer.isAtBottom()) {
                    final int currentScrollOffset = pageContainer.getScrollOffset();
                    if (offset== currentScrollOffset) {
                        processBoundaryScene(status, 1, firstStyle, secondStyle, continuous);
                        pageContainer.setScrollEnabled(firstStyle==3);
                    } else if (currentScrollOffset > offset && currentScrollOffset < offsetMax) {
                        processBoundaryScene(status, 2, firstStyle, secondStyle, continuous);
                        // Starting from state 0, processBoundaryScene leaves zone 2 untouched, so
                        // this call applies the first style's rule directly.
                        pageContainer.setScrollEnabled(firstStyle==3);
                    } else if (currentScrollOffset >= offsetMax) {
                        processBoundaryScene(status, 3, firstStyle, secondStyle, continuous);
                        pageContainer.setScrollEnabled(secondStyle==3);
                    }
                    // Sharing status with the setup above means the first scroll event acts only
                    // if it lands in a different zone.
                    pageContainer.setScrollListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                                int newStatus = processScroll(scrollY, offset, offsetMax);
                                processBoundaryScene(status, newStatus, firstStyle, secondStyle, continuous);
                            }
                    );
                }
            });
            callback.onResult(new JsApiReponse<>(true, 0, "success", null));
        } catch (Exception e) {
            // The exception detail goes only to the log; the page sees a generic message.
            callback.onResult(new JsApiReponse<>(false, 1003, "other error", null));
            PLog.e(TAG, NullSafeOps.safeExceptionMessage(e));
        }
    }

}
