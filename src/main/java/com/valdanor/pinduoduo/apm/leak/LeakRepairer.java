/*
 * Strips leaked UI objects of the references that keep them reachable. For each leaked, unrepaired
 * RefWatcher passed to repair, a task is posted to the main handler that resolves the watched
 * target and walks its view tree. Activities are reached through the window's decor view,
 * fragments through getView, and plain views directly. Each view in the tree has its drawables
 * detached and listeners cleared, type-specific resources released, the config.clearView hook
 * called and its Context field swapped. Children are processed depth-first before their parent
 * group removes them, and the watcher is marked repaired once its target has been handled.
 */
package com.valdanor.pinduoduo.apm.leak;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.leak.callback.LeakConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeakRepairer {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile LeakRepairer instance;

    public static LeakRepairer getInstance() {
        if (instance != null) {
            return instance;
        }

        // The second null check under the lock stops two threads that both saw null from each
        // creating an instance.
        synchronized (LeakRepairer.class) {
            if (instance != null) {
                return instance;
            }
            instance = new LeakRepairer();
        }
        return instance;
    }

    private void repairWatcher(RefWatcher watcher, LeakConfig config) {
        // If get() returns null, the method returns before setRepaired, so the watcher stays
        // unrepaired.
        Object target = watcher.getTarget().get();
        Log2.debug("Papm.Leak.Repair", "repair: " + target);

        if (target == null) {
            return;
        }

        // A target that matches none of these types gets no cleanup but is still marked repaired
        // below.
        if (target instanceof Activity) {
            repairActivity((Activity) target, config);
        } else if (target instanceof Fragment) {
            repairFragment((Fragment) target, config);
        } else if (target instanceof android.support.v4.app.Fragment) {
            repairSupportFragment((android.support.v4.app.Fragment) target, config);
        } else if (target instanceof View) {
            unbindDrawablesAndRecycle((View) target, config);
        }

        watcher.setRepaired();
    }

    private void repairActivity(Activity activity, LeakConfig config) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        // peekDecorView returns the decor view without creating one, so an activity whose window
        // never built its views is skipped rather than made to inflate them.
        final View contentView = window.peekDecorView();
        if (contentView == null) {
            return;
        }

        // Repair starts from the topmost view of the hierarchy so the whole tree below it is
        // visited.
        final View viewRoot = contentView.getRootView();
        if (viewRoot == null) {
            Log2.verbose("Papm.Leak.Repair", "repairActivity viewRoot is null, return. " + activity);
            return;
        }

        unbindDrawablesAndRecycle(viewRoot, config);
    }

    private void repairFragment(Fragment fragment, LeakConfig config) {
        View view = fragment.getView();
        if (view == null) {
            Log2.verbose("Papm.Leak.Repair", "RepairFragment view is null, return. " + fragment);
            return;
        }

        unbindDrawablesAndRecycle(view, config);
    }

    private void repairSupportFragment(android.support.v4.app.Fragment fragment, LeakConfig config) {
        View view = fragment.getView();
        if (view == null) {
            Log2.verbose("Papm.Leak.Repair", "RepairFragment view is null, return. " + fragment);
            return;
        }

        unbindDrawablesAndRecycle(view, config);
    }

    /**
     * Cleanup runs in a fixed order: generic View cleanup, at most one type-specific branch, the
     * config hook, recursion into children, then the Context swap. The else-if chain takes only
     * the first matching type, so an EditText goes through the TextView branch.
     */
    private static void unbindDrawablesAndRecycle(View view, LeakConfig config) {
        Log2.info("Papm.Leak.Repair", "unbindDrawablesAndRecycle: " + view);
        recycleView(view);
        if (view instanceof ImageView) {
            recycleImageView((ImageView) view);
        } else if (view instanceof WebView) {
            recycleWebView((WebView) view);
        } else if (view instanceof TextView) {
            recycleTextView((TextView) view);
        } else if (view instanceof ProgressBar) {
            recycleProgressBar((ProgressBar) view);
        } else if (view instanceof SurfaceView) {
            recycleSurfaceView((SurfaceView) view);
        } else if (view instanceof TextureView) {
            recycleTextureView((TextureView) view);
        } else if (view instanceof ListView) {
            recycleListView((ListView) view);
        } else if (view instanceof LinearLayout) {
            recycleLinearLayout((LinearLayout) view);
        } else if (view instanceof RecyclerView) {
            recycleRecyclerView((RecyclerView) view);
        }

        config.clearView(view);

        if (view instanceof ViewGroup) {
            recycleViewGroup((ViewGroup) view, config);
        }

        // The Context is swapped last, so every earlier step, including the recursion into
        // children, runs while the view still holds its original Context.
        cleanContextOfView(view);
    }

    private static void recycleViewGroup(ViewGroup viewGroup, LeakConfig config) {
        // Children are only read inside the loop and removal happens after it, so the index-based
        // traversal over the count read once stays valid.
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = viewGroup.getChildAt(i);
            if (view != null) {
                unbindDrawablesAndRecycle(view, config);
            }
        }

        // AdapterView does not support removeAllViews, so it is skipped; its children were still
        // cleaned above.
        if (!(viewGroup instanceof AdapterView)) {
            // If removal fails for any other group, the failure is logged and the rest of the
            // repair continues.
            try {
                viewGroup.removeAllViews();
            } catch (Throwable e) {
                Log2.warnWithCause("Papm.Leak.Repair", "recycleViewGrop error.", e);
            }
        }
    }

    private static void recycleWebView(WebView webView) {
        // Each WebView step sits in its own try, so one failing call does not skip the ones after
        // it. destroy runs last, after all the clears.
        try {
            webView.clearCache(true);
        } catch (Throwable throwable) {
            Log2.warnWithCause("Papm.Leak.Repair", "recycleWebView error.", throwable);
        }

        try {
            webView.clearHistory();
        } catch (Throwable throwable) {
            Log2.warnWithCause("Papm.Leak.Repair", "recycleWebView error.", throwable);
        }

        try {
            webView.clearFormData();
        } catch (Throwable throwable) {
            Log2.warnWithCause("Papm.Leak.Repair", "recycleWebView error.", throwable);
        }

        try {
            webView.clearMatches();
        } catch (Throwable throwable) {
            Log2.warnWithCause("Papm.Leak.Repair", "recycleWebView error.", throwable);
        }

        try {
            webView.clearSslPreferences();
        } catch (Throwable throwable) {
            Log2.warnWithCause("Papm.Leak.Repair", "recycleWebView error.", throwable);
        }

        try {
            webView.clearView();
        } catch (Throwable throwable) {
            Log2.warnWithCause("Papm.Leak.Repair", "recycleWebView error.", throwable);
        }

        try {
            webView.destroy();
        } catch (Throwable throwable) {
            Log2.warnWithCause("Papm.Leak.Repair", "recycleWebView error.", throwable);
        }
    }

    private static void recycleSurfaceView(SurfaceView surfaceView) {
        // getSurfaceControl exists from API 29 (Q), so older devices only release the holder's
        // Surface below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SurfaceControl surfaceControl = surfaceView.getSurfaceControl();
            if (surfaceControl != null) {
                try {
                    surfaceControl.release();
                } catch (Throwable e) {
                    Log2.error("Papm.Leak.Repair", "recycleSurfaceView error.", e);
                }
            }
        }
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (surfaceHolder == null) {
            return;
        }

        Surface surface = surfaceHolder.getSurface();
        if (surface != null) {
            try {
                surface.release();
            } catch (Throwable e) {
                Log2.error("Papm.Leak.Repair", "recycleSurfaceView error.", e);
            }
        }
    }

    private static void recycleTextureView(TextureView textureView) {
        // The listener is cleared before the texture is released, so the view no longer references
        // the callback object.
        textureView.setSurfaceTextureListener(null);
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        if (surfaceTexture != null) {
            try {
                surfaceTexture.release();
            } catch (Throwable e) {
                Log2.error("Papm.Leak.Repair", "recycleTextureView error.", e);
            }
        }
    }

    private static void recycleRecyclerView(RecyclerView rv) {
        rv.clearOnChildAttachStateChangeListeners();
        rv.clearOnScrollListeners();
        // setOnScrollChangeListener is a View method added in API 23 (M), hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rv.setOnScrollChangeListener(null);
        }
    }

    private static void recycleView(View view) {
        // 清 Background, Foreground
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
            view.setBackgroundDrawable(null);
        }
        // getForeground and setForeground are View methods from API 23, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Drawable foreground = view.getForeground();
            if (foreground != null) {
                foreground.setCallback(null);
                view.setForeground(null);
            }
        }

        // 清动作
        try {
            view.clearAnimation();
        } catch (Throwable e) {
            Log2.error("Papm.Leak.Repair", "recycleView error.", e);
        }
        try {
            view.clearFocus();
        } catch (Throwable e) {
            Log2.error("Papm.Leak.Repair", "recycleView error.", e);
        }

        // 清 Listeners
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
        }
        view.setOnCreateContextMenuListener(null);
        view.setOnFocusChangeListener(null);

        view.setOnKeyListener(null);
        view.setOnLongClickListener(null);
        view.setOnTouchListener(null);

        view.setOnDragListener(null);
        view.setOnHoverListener(null);
        view.setOnSystemUiVisibilityChangeListener(null);
        view.setOnGenericMotionListener(null);

        // 清 API26,API23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setOnCapturedPointerListener(null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setOnContextClickListener(null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setOnScrollChangeListener(null);
        }
        // 清 API20
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            view.setOnApplyWindowInsetsListener(null);
        }
        try {
            view.destroyDrawingCache();
        } catch (Throwable e) {
            Log2.error("Papm.Leak.Repair", "recycleView error.", e);
        }
        // This step is best-effort: the hidden View method is called by reflection, and any lookup
        // or invoke failure is logged inside the invoker and ignored here.
        destroyHardwareResources(view);
    }

    private static void destroyHardwareResources(View view) {
        SysMethodInvoker.invokeSysMethod(view, "destroyHardwareResources");
    }

    /**
     * 在此置换View的Context为ApplicationContext
     * @param view view of activity
     */
    private static void cleanContextOfView(View view) {
        Context context = view.getContext();

        if (context == null) {
            return;
        }

        try {
            // mContext is a private field declared on View itself, so it is looked up on
            // View.class rather than on the runtime subclass. The view then references the
            // application context instead of its original Context through this field.
            Field contextField = View.class.getDeclaredField("mContext");
            contextField.setAccessible(true);
            contextField.set(view, context.getApplicationContext());
        } catch (Throwable e) {
            Log2.error("Papm.Leak.Repair", "cleanContextOfView error.", e);
        }
    }

    private static void recycleImageView(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        imageView.setImageDrawable(null);
        try {
            imageView.clearColorFilter();
        } catch (Throwable e) {
            Log2.error("Papm.Leak.Repair", "recycleImageView error", e);
        }
    }

    private static void recycleTextView(TextView textView) {
        // getCompoundDrawables returns four entries (left, top, right, bottom), and any of them
        // may be null.
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        textView.setCompoundDrawables(null, null, null, null);

        textView.setOnEditorActionListener(null);
        textView.setCursorVisible(false);

        //Fix some Text Watcher leak
        if (textView instanceof EditText) {
            fixTextWatcherLeak(textView);
        }
    }

    /**
     * hint, listener, editableMsgText
     * @param textView the text view of activity
     */
    private static void fixTextWatcherLeak(TextView textView) {
        try {
            textView.setHint("");
            // mListeners is TextView's private list of TextWatchers, and clearing it in place
            // detaches every watcher at once. If the field holds anything other than an ArrayList,
            // nothing is cleared, and any reflection failure is caught below.
            Field mListeners = TextView.class.getDeclaredField("mListeners");
            mListeners.setAccessible(true);
            Object obj = mListeners.get(textView);
            if (obj instanceof ArrayList) {
                ((ArrayList) obj).clear();
            }
            CharSequence mText = textView.getText();
            // clearSpans removes every span attached to the editable text, including span-based
            // watcher objects.
            if (mText instanceof SpannableStringBuilder) {
                ((SpannableStringBuilder) mText).clearSpans();
            }
        } catch (Throwable e) {
            Log2.error("Papm.Leak.Repair", "fixTextWatcherLeak error.", e);
        }
    }

    private static void recycleProgressBar(ProgressBar progressBar) {
        Drawable progressDrawable = progressBar.getProgressDrawable();
        if (progressDrawable != null) {
            // Both the progress and indeterminate drawables are swapped out and then have their
            // callbacks cleared, so the bar and drawable stop referencing each other.
            progressBar.setProgressDrawable(null);
            progressDrawable.setCallback(null);
        }

        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        if (indeterminateDrawable != null) {
            progressBar.setIndeterminateDrawable(null);
            indeterminateDrawable.setCallback(null);
        }
    }

    private static void recycleListView(ListView listView) {
        // Only the callbacks of the selector and divider are cleared; the ListView keeps the
        // drawables themselves.
        Drawable drawable = listView.getSelector();
        if (drawable != null) {
            drawable.setCallback(null);
        }

        drawable = listView.getDivider();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        listView.setOnScrollListener(null);
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
        listView.setOnItemSelectedListener(null);
    }

    private static void recycleLinearLayout(LinearLayout linearLayout) {
        // getDividerDrawable and setDividerDrawable need API 16 (Jelly Bean).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable drawable = linearLayout.getDividerDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
                linearLayout.setDividerDrawable(null);
            }
        }
    }

    public void repair(List<RefWatcher> refWatchers, final LeakConfig config) {
        Log2.debug("Papm.Leak.Repair", "repair enter.");
        Iterator<RefWatcher> it = NullSafeOps.safeListIterator(refWatchers);
        while (it.hasNext()) {
            final RefWatcher refWatcher = it.next();
            // The repaired flag is only set when a posted task runs, so this filter skips watchers
            // whose earlier task has already completed.
            if (refWatcher.isTargetLeak() && !refWatcher.repaired()) {
                // View work has to happen on the UI thread, so each watcher's repair is posted to
                // the main handler instead of running on the caller's thread.
                WorkThreadManager.getInstance().getMainHandler2()
                        .post("LeakRepair#repair", new Runnable() {
                            @Override
                            public void run() {
                                repairWatcher(refWatcher, config);
                            }
                        });
            }
        }
    }
}
