/*
 * Uses reflection on hidden Android framework fields to replace a SurfaceView's RenderNode
 * position listener and its pre-draw listener with one dynamic proxy. hookPositionUpdateListener
 * reads View.mRenderNode and SurfaceView.mPositionListener and removes the original listener from
 * the render node. It then builds a proxy implementing both listener interfaces, registers it on
 * the render node and writes it into mDrawListener. SurfaceViewHookHandler keeps both originals
 * and forwards each callback to them under one lock, so calls through the proxy never overlap. If
 * the position listener or render node is null the method only logs, and any reflection failure
 * propagates as a checked exception.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.text.TextUtils;
import android.view.SurfaceView;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class SurfaceViewProxyHelper {
    private static final String LOG_TAG = "SurfaceViewProxy";
    /**
     * Static, so all helper instances share it; each hook call and setLogPrefix overwrites it for
     * all of them.
     */
    private static String LOG_PREFIX = "";

    private static final String VIEW_CLASS_NAME = "android.view.View";
    private static final String SURFACE_VIEW_CLASS_NAME = "android.view.SurfaceView";

    private static final String RENDER_NODE_CLASS_NAME = "android.graphics.RenderNode";
    private static final String RENDER_NODE_FIELD_NAME = "mRenderNode";

    private static final String POSITION_LISTENER_FIELD_NAME = "mPositionListener";
    private static final String POSITION_UPDATE_LISTENER_CLASS_NAME = "android.graphics.RenderNode$PositionUpdateListener";
    private static final String ADD_POSITION_LISTENER_METHOD = "addPositionUpdateListener";
    private static final String REMOVE_POSITION_LISTENER_METHOD = "removePositionUpdateListener";

    private static final String ON_PRE_DRAW_LISTENER_CLASS_NAME = "android.view.ViewTreeObserver$OnPreDrawListener";
    private static final String DRAW_LISTENER_FIELD_NAME = "mDrawListener";

    /**
     * Set only when the hook actually installs the proxy and null otherwise, which setLogPrefix
     * checks.
     */
    private SurfaceViewHookHandler positionHandler;

    /**
     * Replaces the SurfaceView's position update listener and pre-draw listener with a single
     * proxy that forwards the calls to the original listeners under a common lock.
     */
    public void hookPositionUpdateListener(SurfaceView surfaceView) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Tags log lines with the view's hash code so several hooked views can be told apart.
        LOG_PREFIX = "" + surfaceView.hashCode();
        PlayerLogger.i(LOG_TAG, LOG_PREFIX, "hookPositionUpdateListener begin");
        Class<?> viewClazz = Class.forName(VIEW_CLASS_NAME);
        Class<?> surfaceViewClazz = Class.forName(SURFACE_VIEW_CLASS_NAME);
        Class<?> renderNodeClazz = Class.forName(RENDER_NODE_CLASS_NAME);

        // mRenderNode is declared on View, not SurfaceView, and getDeclaredField does not search
        // superclasses, so the lookup uses View's class.
        Field renderNodeField = viewClazz.getDeclaredField(RENDER_NODE_FIELD_NAME);
        renderNodeField.setAccessible(true);
        Object renderNode = renderNodeField.get(surfaceView);

        Field positionListenerField = surfaceViewClazz.getDeclaredField(POSITION_LISTENER_FIELD_NAME);
        positionListenerField.setAccessible(true);
        Object positionListener = positionListenerField.get(surfaceView);

        if (positionListener != null && renderNode != null) {
            Class positionUpdateListenerClazz = Class.forName(POSITION_UPDATE_LISTENER_CLASS_NAME);
            Method removePositionListenerMethod = renderNodeClazz.getDeclaredMethod(REMOVE_POSITION_LISTENER_METHOD, positionUpdateListenerClazz);
            removePositionListenerMethod.setAccessible(true);
            Method addListenerMethod = renderNodeClazz.getDeclaredMethod(ADD_POSITION_LISTENER_METHOD, positionUpdateListenerClazz);
            addListenerMethod.setAccessible(true);
            // The original is removed before the proxy is added so the render node does not call
            // it twice, once directly and once through the proxy.
            removePositionListenerMethod.invoke(renderNode, positionListener);

            Class onPreDrawListenerClazz = Class.forName(ON_PRE_DRAW_LISTENER_CLASS_NAME);
            Field drawListenerField = surfaceViewClazz.getDeclaredField(DRAW_LISTENER_FIELD_NAME);
            drawListenerField.setAccessible(true);
            // The current pre-draw listener is kept as the target for forwarded onPreDraw calls.
            Object drawListener = drawListenerField.get(surfaceView);

            positionHandler = new SurfaceViewHookHandler(LOG_PREFIX, positionListener, drawListener);
            // One proxy implements both interfaces, so the same object serves as the render node's
            // position listener and the view's pre-draw listener, and both routes reach the same
            // handler and lock.
            Object positionUpdateListener = Proxy.newProxyInstance(
                    positionUpdateListenerClazz.getClassLoader(),
                    new Class[]{ positionUpdateListenerClazz, onPreDrawListenerClazz },
                    positionHandler
            );

            addListenerMethod.invoke(renderNode, positionUpdateListener);
            // Only overwrites the field; no ViewTreeObserver call is made here.
            drawListenerField.set(surfaceView, positionUpdateListener);
        }
        PlayerLogger.i(LOG_TAG, LOG_PREFIX, "hookPositionUpdateListener end");
    }

    /**
     * Updates both the static prefix and the installed handler's prefix; before a hook only the
     * static one changes.
     */
    public void setLogPrefix(String logPrefix) {
        LOG_PREFIX = logPrefix;
        if (positionHandler != null) {
            positionHandler.setLogPrefix(logPrefix);
        }
    }

    // Forwards position and pre-draw callbacks to the original listeners, serialized by one lock.
    static class SurfaceViewHookHandler implements InvocationHandler {

        String logPrefix;
        Object positionListener;
        Object drawListener;
        /**
         * Guards all three forwarded callbacks so a position update and a pre-draw pass cannot run
         * inside the original listeners at the same time.
         */
        Object lock = new Object();

        public SurfaceViewHookHandler(String logPrefix, Object positionListener, Object drawListener) {
            this.logPrefix = logPrefix;
            this.positionListener = positionListener;
            this.drawListener = drawListener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                String methodName = method.getName();
                // Only these three names go to the original listeners; any other method, such as
                // Object's equals or hashCode, is invoked on the handler itself.
                if (TextUtils.equals(methodName, "positionChanged")
                        || TextUtils.equals(methodName, "positionLost")
                        || TextUtils.equals(methodName, "onPreDraw")) {
                    synchronized (lock) {
                        if (TextUtils.equals(methodName, "positionChanged")) {
                            PlayerLogger.i(LOG_TAG, logPrefix, "positionChanged: " + Arrays.toString(args));
                            method.invoke(positionListener, args);
                        } else if (TextUtils.equals(methodName, "positionLost")) {
                            PlayerLogger.i(LOG_TAG, logPrefix, "positionLost: " + Arrays.toString(args));
                            method.invoke(positionListener, args);
                        } else if (TextUtils.equals(methodName, "onPreDraw")) {
                            method.invoke(drawListener, args);
                            // Returns true whatever the original onPreDraw returned; the position
                            // callbacks return null.
                            return true;
                        }
                    }
                    return null;
                } else {
                    return method.invoke(this, args);
                }
            } catch (Throwable throwable) {
            }
            return null;
        }

        public void setLogPrefix(String logPrefix) {
            this.logPrefix = logPrefix;
        }
    }
}
