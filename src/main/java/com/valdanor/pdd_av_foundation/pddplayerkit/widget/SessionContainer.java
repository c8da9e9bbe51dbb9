/*
 * Builds the view stack that one player session draws into and routes player events to its
 * receivers. The constructor adds an optional full-size snapshot ImageView and then a render
 * container, so the container is drawn above the snapshot. setRenderView swaps the single render
 * view inside it and may add a transparent mask above a surface view. Receivers are gathered in an
 * EventSource, sorted, given this container's listener as host and reached through an
 * EventDispatcher2 built over the same group. stop and release detach every receiver and hide the
 * snapshot, and release also clears the render views.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.EventDispatcher2;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.EventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event2.EventSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.event2.ListenerComparator;
import com.valdanor.pdd_av_foundation.pddplayerkit.event2.PlayerListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event2.ReceiverEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event2.DefaultComponentManager;
import com.valdanor.pdd_av_fundation.pddplayer.render.view.GLRenderSurfaceView;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;

/**
 * 业务播放器拥有的部件
 * 渲染容器
 * 快照
 */
public class SessionContainer extends FrameLayout {

    /**
     * The hash suffix tells apart log lines of different containers.
     */
    private final String logTag = "SessionContainer@" + NullSafeOps.safeObjectHashCode(this);
    private ImageView snapShotView;
    private FrameLayout renderMaskView;
    /**
     * 是否有快照
     */
    private boolean hasSnapShot;
    /**
     * 是否启用快照管理器
     */
    private final boolean snapShotManagerEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_snap_shot_mangager_0655", false);
    /**
     * Read once at construction; with it on and renderType 5, setRenderView covers the render view
     * with an empty transparent layout.
     */
    private boolean surfaceMaskEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_surfaceview_mask_0690",false);

    /**
     * 渲染View
     */
    private View renderView;

    /**
     * 渲染类型
     */
    private int renderType = 4;

    private WeakReference<ReceiverEventListener> onReceiverEventListener;
    private FrameLayout renderContainer;
    private EventSource.ComponentListener receiverGroupListener = new EventSource.ComponentListener() {
        @Override
        public void onComponentAdded(String tag, PlayerListener receiver) {

        }

        @Override
        public void onComponentRemoved(String tag, PlayerListener receiver) {

        }
    };

    /**
     * Set as host on every receiver by attachReceiver.
     */
    private ReceiverEventListener receiverListener = new ReceiverEventListener() {

    };

    private EventSource receiverGroup;

    /**
     * Stays null until a receiver group is set, so dispatchPlayEvent and dispatchErrorEvent do
     * nothing before the first addReceiver or setReceiverGroup.
     */
    private EventListener eventDispatcher;

    public SessionContainer(Context context, boolean hasSnapShot) {
        super(context);
        init(context, hasSnapShot);
    }

    private boolean isRenderTypeSurface(){
        return renderType == 5;
    }

    private void attachReceiver(PlayerListener attach) {
        attach.setHost(receiverListener);
    }

    /**
     * Replacing a group moves the component listener from the old group to the new one and builds
     * a new dispatcher over it. Every receiver already in the new group is sorted and attached
     * before the listener is added.
     */
    private void setReceiverGroupInner(EventSource receiverGroup) {
        if (receiverGroup == null) {
            return;
        }

        if (this.receiverGroup != null) {
            this.receiverGroup.removeListener(receiverGroupListener);

        }
        this.receiverGroup = receiverGroup;
        this.eventDispatcher = new EventDispatcher2(this.receiverGroup);

        this.receiverGroup.sortComponents(new ListenerComparator());
        this.receiverGroup.visitAll(new EventSource.Notifier() {
            @Override
            public void visit(PlayerListener listener) {
                PlayerLogger.d(logTag, "", "attach receiver");
                attachReceiver(listener);
            }
        });

        this.receiverGroup.addListener(this.receiverGroupListener);
    }

    private void init(Context context, boolean hasSnapShot) {
        initViews(context, hasSnapShot);
    }

    private void initViews(Context context, boolean hasSnapShot) {
        renderContainer = new FrameLayout(context);
        this.hasSnapShot = hasSnapShot;
        // The snapshot is added before the render container, so rendered frames cover it while the
        // render view is visible.
        if (hasSnapShot && this.snapShotView == null) {
            // Built on the context from AVCommonShell rather than the constructor's context.
            snapShotView = new ImageView(AVCommonShell.getInstance().getContext());
            snapShotView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.addView(snapShotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.addView(renderContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        renderContainer.setContentDescription("tronplayer_view");
    }

    /**
     * 隐藏窗口截图
     */
    public final void hideSnapShot() {
        // With the snapshot manager flag on, this method and setSnapShot return at once and leave
        // the view as it is.
        if (snapShotManagerEnabled) {
            return;
        }

        PlayerLogger.i(logTag, "hideSnapShot");
        if (snapShotView != null) {
            // Dropping the bitmap as well as hiding the view keeps the ImageView from holding the
            // frame.
            snapShotView.setImageBitmap(null);
            NullSafeOps.safeSetImageVisibility(snapShotView, View.GONE);
        }
    }

    public final void dispatchPlayEvent(int code, Bundle bundle) {
        if (this.eventDispatcher != null) {
            this.eventDispatcher.onEvent(code, bundle);
        }
    }

    public final void dispatchErrorEvent(int code, Bundle bundle) {
        if (this.eventDispatcher != null) {
            this.eventDispatcher.onErrorEvent(code, bundle);
        }
    }

    /**
     * The first call creates a DefaultComponentManager and goes through setReceiverGroupInner,
     * which attaches all receivers; later calls re-sort and attach only the new receiver. The
     * component is added before that setup, so the first receiver is attached in the same pass.
     */
    public void addReceiver(String key, PlayerListener receiver) {
        boolean needSetReceiverGroup = false;
        if (this.receiverGroup == null) {
            needSetReceiverGroup = true;
        }
        if (needSetReceiverGroup) {
            receiverGroup = new DefaultComponentManager();
        }
        this.receiverGroup.addComponent(key, receiver);
        if (needSetReceiverGroup) {
            setReceiverGroupInner(this.receiverGroup);
        } else {
            this.receiverGroup.sortComponents(new ListenerComparator());
            attachReceiver(receiver);
        }
    }

    /**
     * Does what stop does, then also empties the render container; the stored renderView field
     * keeps its old value.
     */
    public void release() {
        if (receiverGroup != null) {
            receiverGroup.removeListener(receiverGroupListener);
        }
        hideSnapShot();
        removeRenderViews();
        pause();
    }

    public void stop() {
        if (receiverGroup != null) {
            receiverGroup.removeListener(receiverGroupListener);
        }
        hideSnapShot();
        pause();
    }

    public void pause() {
        if (receiverGroup != null) {
            // Receivers stay in the group; pause only calls onDetach on each, and nothing here
            // re-attaches them.
            receiverGroup.visitAll(PlayerListener::onDetach);
        }
    }

    public FrameLayout getRenderContainer() {
        return renderContainer;
    }

    public final View getRenderView() {
        return renderView;
    }

    /**
     * 移除所有rendrView
     */
    public void removeRenderViews() {
        // Exceptions from removing children are logged, not thrown, so release and setRenderView
        // carry on.
        try {
            if (this.renderContainer != null) {
                this.renderContainer.removeAllViews();
            }
        } catch (Exception e) {
            PlayerLogger.e(logTag, "", "removeRender error " + Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        PlayerLogger.i(logTag, "",
                "onSizeChanged = " + w + "|" + h);
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a GLRenderSurfaceView that is not visible, in a container with snapshot support, is
        // told the new size by hand.
        if (hasSnapShot && renderView instanceof GLRenderSurfaceView && renderView.getVisibility() != VISIBLE) {
            ((GLRenderSurfaceView) renderView).onSizeChanged(w, h, oldw, oldh);
        }
    }

    public void setOnReceiverEventListener(ReceiverEventListener onReceiverEventListener) {
        this.onReceiverEventListener = new WeakReference<>(onReceiverEventListener);
    }

    public final void setReceiverGroup(EventSource receiverGroup) {
        // A null group or one equal to the current group is ignored, so setting the same group
        // again keeps its dispatcher.
        if (receiverGroup != null && !receiverGroup.equals(this.receiverGroup)) {
            setReceiverGroupInner(receiverGroup);
        }
    }

    public void setRenderType(int type) {
        this.renderType = type;
    }

    public final void setRenderView(View newView) {
        // Old render views, including any mask, are removed first, so the container holds at most
        // the new view and one mask.
        removeRenderViews();
        FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.renderContainer.addView(newView, frameLayoutParam);

        this.renderView = newView;
        if(surfaceMaskEnabled && isRenderTypeSurface()) {

            // The mask is made once and reused; removeRenderViews detaches it, so it can be added
            // again here.
            if (renderMaskView == null) {

                renderMaskView = new FrameLayout(getContext());
                renderMaskView.setBackgroundColor(Color.TRANSPARENT);
            }
            // 将空layout放置在渲染控件之上
            renderContainer.addView(renderMaskView, frameLayoutParam);
        }

    }

    public final void setSnapShot(Bitmap bitmap) {
        if (snapShotManagerEnabled) {
            return;
        }

        PlayerLogger.i(logTag, "setSnapShot: " + bitmap);
        // A null bitmap is ignored, leaving any current snapshot shown.
        if (bitmap != null) {
            // Created here when the container was built without snapshot support. Added last, it
            // is drawn above the render container.
            if (snapShotView == null) {
                snapShotView = new ImageView(AVCommonShell.getInstance().getContext());
                this.addView(snapShotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            snapShotView.setImageBitmap(bitmap);
            NullSafeOps.safeSetImageVisibility(snapShotView, View.VISIBLE);
        }
    }
}
