/*
 * Builds one in-app message banner inside a container the caller supplies. The constructor
 * inflates one of two layouts, chosen by AbUtils.isSecureDataTypeEnabled(), and attaches the
 * banner at once with the given top margin, so it is part of the container from construction on.
 * bind copies a toast DTO's title and content into the two text views. hide stops any running
 * animation, drops the click listener, sets the banner GONE and posts its removal to the
 * container's message queue.
 */
package com.valdanor.station.msg.notification;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.msg.bean.Message;
import com.valdanor.station.uikit.util.AbUtils;

/**
 * 消息 Toast 显示
 * <p>
 * 主要的数据设置走 bind 方法。
 * <p>
 */
public class GlobalNotificationView {
    private TextView titleView;
    private TextView contentView;
    private View view;
    private ViewGroup rootView;

    public GlobalNotificationView(ViewGroup rootView, int topMargin) {
        // With a null container all four fields stay null: getView then returns null, bind changes
        // nothing and hide only logs a warning.
        if (null == rootView) {
            return;
        }
        Context context = rootView.getContext();
        this.rootView = rootView;
        if (AbUtils.isSecureDataTypeEnabled()) {
            // With attachToRoot false the container only supplies default layout params here;
            // addToParent attaches the view with its own params.
            view = LayoutInflater.from(context).inflate(R.layout.send_toast_fit_pda, rootView, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.send_toast, rootView, false);
        }
        titleView = (TextView) view.findViewById(R.id.title);
        contentView = (TextView) view.findViewById(R.id.desc);

        addToParent(rootView, view,topMargin);
    }

    /**
     * 将 toast view 添加到 parent 中。
     *
     * @param parent parent root
     * @param view 自己的view
     */
    private void addToParent(ViewGroup parent,View view,int topMargin) {
        // Each branch builds params for a different container type, and only the secure-data one
        // adds 12 dp side margins. It tests the same flag as the constructor, so the layout and
        // its params are always picked together.
        if (AbUtils.isSecureDataTypeEnabled()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = topMargin;
            lp.leftMargin = ScreenUtil.dip2px(12f);
            lp.rightMargin = ScreenUtil.dip2px(12f);
            parent.addView(view, lp);
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = topMargin;
            parent.addView(view, lp);
        }
    }

    private void setTitle(String title) {
        // An empty or null title leaves the view's existing text in place instead of blanking it;
        // setContent below does the same for the content.
        if (!TextUtils.isEmpty(title) && titleView != null) {
            NullSafeOps.safeSetText(titleView, title);
        }
    }

    private void setContent(String content) {
        if (!TextUtils.isEmpty(content) && contentView != null) {
            NullSafeOps.safeSetText(contentView, content);
        }
    }

    /**
     * Every value arrives as an argument, taken when hide posted the call. The parent check skips
     * removal when the view has already been detached or moved to another container; vh only ties
     * the log line to the banner.
     */
    private static void removeAndLog(View toastView, ViewGroup root, int vh) {
        if (toastView.getParent() == root) {
            root.removeView(toastView);
        }
        PLog.i("GlobalNotificationViewNew", "Global Notification Disappear:" + vh);
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public View getView() {
        return view;
    }

    public void bind(Message.MessageToastDTO entity) {
        // update content
        if (entity != null) {
            setTitle(entity.title);
            setContent(entity.content);
        }
    }

    public void hide() {
        View toastView = getView();
        if (toastView == null) {
            PLog.w("GlobalNotificationViewNew", "hideView: view is null, cannot hide.");
            return;
        }

        // 清动画
        Animation animation = toastView.getAnimation();
        if (animation != null) {
            toastView.clearAnimation();
            animation.cancel(); // 确保动画完全结束
        }
        toastView.setOnClickListener(null); // 清除所有点击事件监听器
        NullSafeOps.setVisibility(toastView, View.GONE);

        ViewGroup root = getRootView();
        int vh =  NullSafeOps.safeObjectHashCode(this);
        if (root != null) {
            // Removal runs on a later pass of the container's queue, after the current call, such
            // as this view's own click handler, has returned.
            root.post(() -> removeAndLog(toastView, root, vh));
        }
    }
}
