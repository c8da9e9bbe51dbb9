/*
 * Full-screen popup fragment driven by a PopupEntity passed through setData, which must come
 * before view creation. onCreateView prepares a transparent, untitled window, inflates the layout
 * and calls bindViews. bindViews wires both buttons, lays out the title, image, content and button
 * texts via bindEntity, then applies setupWindow. Binding a popup that has a key sends a tracking
 * event and a POST to the popup callback endpoint. The close button tracks and notifies the
 * listener; the jump button tracks, posts the confirm callback, then either navigates, notifies
 * onJump and dismisses, or falls back to the close notification when no jump URL exists.
 */
package com.valdanor.station.home.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.common.HttpCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.home.R;
import com.valdanor.station.home.entity.PopupEntity;

import java.util.HashMap;
import java.util.Map;

public class DialogViewHome extends DialogFragment {
    private Context context;
    private TextView titleView;
    private View containerView;
    private ImageView imageView;
    private TextView contentView;
    private TextView closeView;
    private TextView jumpView;
    /**
     * Starts empty and is reset from the entity in bindEntity, where null becomes empty, so it is
     * never null in tracking or request params.
     */
    private String popupKey = "";
    /**
     * Copied from the entity as is, so it may be null in the params maps.
     */
    private String busPopupKey;
    private PopupEntity popupEntity;
    private DialogListener listener;
    private Map<String, String> trackParams;

    /**
     * Receives the outcome; onClose is only a notification, since the close path never dismisses
     * the dialog itself.
     */
    public interface DialogListener {
        void onJump();

        void onClose();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Called here because the window only accepts feature requests before content is
                // set, which DialogFragment does after onCreateView returns.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
        View view = inflater.inflate(R.layout.send_dialog_config, container);
        bindViews(view);
        return view;
    }


    /**
     * Runs last in bindViews and overrides the window to full screen with dimAmount 0, so nothing
     * behind the popup is darkened.
     */
    private void setupWindow() {
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0;
            params.gravity = Gravity.CENTER;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(params);
        }
    }


    private void bindViews(View view) {
        context = getContext();
        titleView = view.findViewById(R.id.title);
        imageView = view.findViewById(R.id.dialog_img);
        containerView = view.findViewById(R.id.dialog_container);
        contentView = view.findViewById(R.id.content);
        closeView = view.findViewById(R.id.close);
        jumpView = view.findViewById(R.id.jump);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("popup_key", popupKey);
                params.put("bus_popup_key", busPopupKey);
                EventTracker.track("6830993",trackParams,params,true);
                notifyClose();
            }
        });
        jumpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("popup_key", popupKey);
                params.put("bus_popup_key", busPopupKey);
                EventTracker.track("6830981",trackParams,params,true);
                onJumpClick();
            }
        });

        // Entity binding needs the view fields found above, so it runs after them.
        bindEntity(popupEntity);
        setupWindow();
    }


    public void setListener(DialogListener l) {
        this.listener = l;
    }

    public void notifyClose() {
        if (listener != null) {
            listener.onClose();
        }
    }

    public void onJumpClick() {
        // A missing entity yields an empty URL, which takes the close branch below.
        String jumpUrl = popupEntity == null ? "" : popupEntity.jumpUrl;
        // 先上报已确认
        postConfirmCallback();
        // Example: an entity with a callback URL but an empty jumpUrl still posts the
        // confirmation, then calls onClose and leaves the dialog showing.
        if (!TextUtils.isEmpty(jumpUrl)) {
            // 跳转地址
            RouteNavigator.getInstance().navigateByUrl(getContext(), jumpUrl);
            if (listener != null) {
                listener.onJump();
            }
            dismiss();
        } else {
            notifyClose();
        }
    }

    /**
     * 弹窗上报已确认
     */
    private void postConfirmCallback() {
        // Nothing is posted without an entity or when its callback URL is empty; otherwise
        // popup_key and confirm_params go to the entity's own URL.
        if (null == popupEntity) {
            return;
        }
        String callbackUrl = popupEntity.callbackUrl;
        if (!TextUtils.isEmpty(callbackUrl)) {
            Map<String, String> params = new HashMap<>();
            params.put("popup_key", popupKey);
            params.put("confirm_params", popupEntity.confirmParams);
            // Both callback overrides only delegate to the base class, so the result is not acted
            // on.
            RequestUtil.postWithParams(callbackUrl, null, params, new HttpCallback<StationBaseHttpEntity>() {
                @Override
                public void onSuccess(int errCode, StationBaseHttpEntity response) {
                    super.onSuccess(errCode, response);
                }

                @Override
                public void onFailure(int errCode, String error) {
                    super.onFailure(errCode, error);
                }
            });
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            // Queues removal of this fragment ahead of the add that super.show commits, so an
            // instance already added is taken out first; exceptions are printed and logged with
            // the tag rather than thrown.
            transaction.remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
            PLog.e("DialogViewHome", tag + " " + e.getMessage());
        }
    }

    private void bindEntity(PopupEntity entity) {
        if (entity == null) {
            return;
        }
        // The layout params object is changed in place, and the margin depends on whether an image
        // is present.
        RelativeLayout.LayoutParams contentParam = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        if (!TextUtils.isEmpty(entity.imageUrl)) {
            // With an image, content starts 168 dp down and gets 12 dp bottom padding; without
            // one, it starts 54 dp down with no padding.
            contentParam.topMargin = ScreenUtil.dip2px(168);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(imageView.getContext())
                    .load(entity.imageUrl)
                    .into(imageView);
            contentView.setPadding(0, 0, 0, ScreenUtil.dip2px(12));
        } else {
            contentParam.topMargin = ScreenUtil.dip2px(54);
            imageView.setVisibility(View.GONE);
            contentView.setPadding(0, 0, 0, 0);
        }

        if (!TextUtils.isEmpty(entity.title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(entity.title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        String contentHtml = entity.contentHtml;
        // HTML content wins over plain content and is shown at 18 sp; plain content is shown at 16
        // sp, with null becoming empty.
        if (!TextUtils.isEmpty(contentHtml)) {
            contentView.setTextSize(18);
            Spanned spanned = Html.fromHtml(contentHtml);
            contentView.setText(spanned);
        } else {
            contentView.setTextSize(16);
            String content = entity.content == null ? "" : entity.content;
            contentView.setText(content);
        }


        // An empty or null close text hides the close button; the jump button's visibility is left
        // to the layout and null jump text becomes empty.
        if (TextUtils.isEmpty(entity.closeText)) {
            closeView.setVisibility(View.GONE);
        } else {
            closeView.setVisibility(View.VISIBLE);
            closeView.setText(entity.closeText);
        }

        String jump = entity.jumpText == null ? "" : entity.jumpText;
        jumpView.setText(jump);

        popupKey = entity.popupKey == null ? "" : entity.popupKey;
        busPopupKey = entity.busPopupKey;
        // Because bindEntity runs from onCreateView, the shown report is sent each time the view
        // is created, and only for entities with a key.
        if (!TextUtils.isEmpty(popupKey)) {
            reportPopupShown();
        }
    }

    private void reportPopupShown() {
        Map<String, String> params = new HashMap<>();
        params.put("popup_key", popupKey);
        params.put("bus_popup_key", busPopupKey);

        // Same content as params but a separate map, so the tracker and the request each get their
        // own instance.
        Map<String, String> baseParam = new HashMap<>();
        baseParam.put("popup_key", popupKey);
        baseParam.put("bus_popup_key", busPopupKey);
        // 根据展示统计
        EventTracker.track("6830969", trackParams, baseParam, false);
        RequestUtil.postWithParams("/api/orion/ac/station/popup/callback/v2", null, params, new HttpCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int errCode, StationBaseHttpEntity response) {
                super.onSuccess(errCode, response);
            }

            @Override
            public void onFailure(int errCode, String error) {
                super.onFailure(errCode, error);
            }
        });
    }

    /**
     * 设置数据
     */
    public void setData(PopupEntity popupEntity, Map<String, String> trackParams) {
        // Only stores the values; nothing is bound until the view is created, so calling this on a
        // shown dialog affects only later clicks and callbacks.
        this.popupEntity = popupEntity;
        this.trackParams = trackParams;
    }
}
