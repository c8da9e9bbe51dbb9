/*
 * Hosts a view that a LegoEngineHolder renders from a template string and data, and lets callers
 * send events into it. render creates the engine on first use with the page context held at that
 * time. A successful render swaps in the new view at the given size and keeps its LegoContext in
 * holder, which sendNativeEvent uses to call functions. An empty template hides the view and
 * releases the engine and holder, detaching releases them too, and a render error only hides the
 * view.
 */
package com.valdanor.station.home.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.android.efix.g;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.station.biztools.utils.LegoEngineHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HomeInviteLegoView extends FrameLayout {

    private LegoEngineHolder legoRenderer;

    /**
     * Set on each successful render and cleared by releaseHolder, and sendNativeEvent does nothing
     * while it is null.
     */
    public LegoContext holder;

    private Map<String, String> pageContext;

    public HomeInviteLegoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeInviteLegoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        if (g.c(this, 497).a) {
            return;
        }
        super.onDetachedFromWindow();
        try {
            // Caught here so an exception from destroy is logged instead of being thrown out of
            // detach.
            releaseHolder();
        } catch (Exception e) {
            Logger.e("HomeInviteLegoView", "destroyHolder error on detach", e);
        }
    }

    public void setPageContext(Map<String, String> pageContext) {
        if (g.d(pageContext, this, 491).a) {
            return;
        }
        // Stored as a new HashMap copy, so later changes to the caller's map are not seen, and
        // null clears it.
        this.pageContext = pageContext == null ? null : new HashMap<>(pageContext);
    }

    private void releaseHolder() {
        if (g.c(this, 495).a) {
            return;
        }
        if (legoRenderer != null) {
            legoRenderer.destroy();
            // Nulling the engine makes the next render build a fresh one that picks up the current
            // pageContext.
            legoRenderer = null;
        }
        holder = null;
    }

    /**
     * 渲染 lego view
     *
     * @param template       渲染模板
     * @param templateData   渲染数据
     */
    public void render(final String template, final String templateData, final JSONObject fallbackConfig, final int width, final int height) {
        if (g.h(template, templateData, fallbackConfig, width, height, this, 493).a) {
            return;
        }
        if (TextUtils.isEmpty(template)) {
            Logger.i("HomeInviteLegoView", "template empty, hide view");
            setVisibility(GONE);
            releaseHolder();
            return;
        }
        // Reused across renders, so a setPageContext after creation only takes effect once
        // releaseHolder has dropped the engine.
        if (legoRenderer == null) {
            legoRenderer = new LegoEngineHolder(getContext(), pageContext);
        }
        legoRenderer.bindTemplate(template, templateData, fallbackConfig, new LegoEngineHolder.RenderCallback() {
            @Override
            public void onRendered(View legoView, LegoContext lego) {
                if (g.e(legoView, lego, this, 487).a) {
                    return;
                }
                // Old content is removed first, so at most one rendered view is a child at any
                // time.
                removeAllViews();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                addView(legoView, layoutParams);
                // holder is replaced only on success, so events go to the most recently rendered
                // view.
                holder = lego;
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int errorCode, String errorMsg, Exception e) {
                if (g.f(errorCode, errorMsg, e, this, 488).a) {
                    return;
                }
                Logger.e("HomeInviteLegoView", "onRenderError code: %s, message: %s, stack: %s",
                        errorCode, errorMsg, Log.getStackTraceString(e));
                // The engine and holder are kept, so events still reach an earlier render if there
                // is one, even while hidden.
                setVisibility(GONE);
            }
        });
    }

    /**
     * 发送事件
     *
     * @param eventName 事件名称
     * @param data      事件数据
     */
    public void sendNativeEvent(String eventName, Object data) {
        if (g.e(eventName, data, this, 500).a) {
            return;
        }
        try {
            if (eventName != null && holder != null) {
                // Names get the prefix native/, so an event named refresh calls native/refresh,
                // and a null name is skipped.
                holder.callRegisterFunctionWithArg("native/" + eventName, data);
            }
        } catch (Exception e) {
            // Exceptions from the call are logged and not passed on to the caller.
            PLog.e("HomeInviteLegoView", e);
        }
    }

}
