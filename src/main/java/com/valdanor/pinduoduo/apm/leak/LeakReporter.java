/*
 * A debug LeakStrategy that turns detector findings into on-device warnings through DebugUtil.
 * Dumping is gated only by the config's dump-hprof flag: the other strategy checks return true and
 * the minimum activity count is 0, so they never hold a dump back. After an upload it passes the
 * leaked classes to each registered filter and shows them with the dump path. For destroyed views
 * it walks the view tree depth-first, keeping the current root-to-node path in a shared list, to
 * report bitmaps at least twice the view's size or leaf views nested more than 15 deep.
 */
package com.valdanor.pinduoduo.apm.leak;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.utils.DebugUtil;
import com.valdanor.pinduoduo.apm.leak.callback.LeakFilter;
import com.valdanor.pinduoduo.apm.leak.callback.LeakStrategy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class LeakReporter implements LeakStrategy {

    private static final String TAG = "Papm.Leak.Debug";
    /**
     * Threshold for the larger of the bitmap-to-view width and height ratios; at or above it, a
     * bitmap counts as oversized.
     */
    private static final int BITMAP_SIZE_BOUNDARY = 2;

    @Override
    public boolean isEnabled() {
        return LeakDetector.getInstance().getLeakConfig().isDumpHprof();
    }

    @Override
    public boolean isGoodDevice() {
        return true;
    }

    @Override
    public boolean needDumpHprof() {
        return true;
    }

    @Override
    public boolean needUploadHprof() {
        return true;
    }

    @Override
    public boolean hasEnoughStorage() {
        return true;
    }

    @Override
    public boolean isBeyondDumpInterval() {
        return true;
    }

    @Override
    public boolean needRepair() {
        return true;
    }

    @Override
    public int getMinActivityCount() {
        return 0;
    }

    /**
     * Iterates a copy of the set while holding the set's lock, so callers that also lock it cannot
     * change it mid-loop; a filter that throws is logged and the remaining filters still run.
     */
    private void notifyListeners(Set<String> leakClassSet, String objectPath, Set<LeakFilter> listeners) {
        if (listeners == null) return;

        synchronized (listeners) {
            Iterator iterator = NullSafeOps.safeIterator(new ArrayList<>(listeners));
            while (iterator.hasNext()) {
                LeakFilter leakFilter = (LeakFilter) iterator.next();
                try {
                    leakFilter.addIgnoredClasses(leakClassSet, objectPath);
                } catch (Throwable e) {
                    Log2.errorWithCause(TAG, "", e);
                }
            }
        }
    }

    /**
     * Filters hear of the leak before the warning is built; classes are numbered in set iteration
     * order, so a set {A, B} gives the lines "1. A" and "2. B".
     */
    @Override
    public void onHprofUploaded(Set<String> leakClassSet, String objectPath, Set<LeakFilter> listeners) {
        notifyListeners(leakClassSet, objectPath, listeners);

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        StringBuilder classNameSet = new StringBuilder();
        int index = 1;
        for (String c : leakClassSet) {
            classNameSet.append(index++ + ". " + c).append("\n");
        }
        params.put("object class name:", classNameSet.toString());
        params.put("Hprof download url:", objectPath);

        DebugUtil.requestWarning("danger!!!，find object memory leak", params, "leak");
    }

    /**
     * Each hit becomes a "View n:" entry holding its path, bitmap size and view size as
     * width#height; nothing is shown when no view qualifies.
     */
    @Override
    public void handleDestroyedView(View view, String pageName) {
        Log2.debug(TAG, "detectUnReasonableBitmap: " + view);
        String page = PapmContext.getInstance().getConfig().getPageName();
        List<View> stack = new ArrayList<>();
        List<String[]> abnormalViewPair = new ArrayList<>();

        // The stack starts empty, and each visited view pops itself, so the stack is empty again
        // when the walk returns.
        collectBitmapViews(view, stack, abnormalViewPair, pageName);

        if (abnormalViewPair.isEmpty()) return;

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("page:", page);
        int size = NullSafeOps.safeListSize(abnormalViewPair);
        for (int i = 0; i < size; i++) {
            String[] pair = NullSafeOps.safeListGet(abnormalViewPair, i);
            String outlineTree = pair[0];
            String bitmapSizeString = pair[1];
            String viewSizeString = pair[2];
            params.put("View " + (i + 1) + ":", outlineTree + "\nBitmap Size: " + bitmapSizeString + "\nView Size: "
                    + viewSizeString + "\n");
        }

        DebugUtil.requestWarningWithRhinoFlag("danger!!! Bitmap Size not rational", params, "other", false);
    }

    /**
     * Same flow as handleDestroyedView, but each entry carries the path and depth of a leaf view
     * nested too deep.
     */
    @Override
    public void recordDestroyedView(View view, String pageName) {
        String page = PapmContext.getInstance().getConfig().getPageName();
        List<View> stack = new ArrayList<>();
        List<String[]> abnormalViewList = new ArrayList<>();

        collectDeepViews(view, stack, abnormalViewList, pageName);

        if (abnormalViewList.isEmpty()) return;

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("page:", page);
        int size = NullSafeOps.safeListSize(abnormalViewList);
        for (int i = 0; i < size; i++) {
            String[] pair = NullSafeOps.safeListGet(abnormalViewList, i);
            String outlineTree = pair[0];
            String extraString = pair[1];
            params.put("View " + (i + 1) + ":", outlineTree + "\n" + extraString + "\n");
        }

        DebugUtil.requestWarningWithRhinoFlag("danger!!! page layout depth too big", params, "other", false);
    }

    /**
     * A single view can be reported twice: once for a bitmap background and once for an ImageView
     * drawable.
     */
    private void collectBitmapViews(View view, List<View> stack, List<String[]> abnormalViewList, String pageName) {
        // The view is pushed before the checks so that buildViewPath ends with this view.
        stack.add(view);
        Drawable background = view.getBackground();
        if (background != null && background instanceof BitmapDrawable) {
            Bitmap bitmap = (((BitmapDrawable) background)).getBitmap();
            int bitmapSize = background.getIntrinsicWidth();
            if (isBitmapOversized(bitmap, view)) {
                String outlineTree = buildViewPath(stack, pageName);
                String bitmapSizeString = bitmapSizeText(bitmap);
                String viewSizeString = viewSizeText(view);
                abnormalViewList.add(new String[]{outlineTree, bitmapSizeString, viewSizeString});
            }
        }

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            // Conversion is delegated to the config; a null bitmap skips the size check.
            Bitmap bitmap = LeakDetector.getInstance().getLeakConfig().drawableToBitmap(drawable);
            Log2.debug(TAG, "imageView drawable is: " + drawable);
            if (bitmap != null && isBitmapOversized(bitmap, view)) {
                String outlineTree = buildViewPath(stack, pageName);
                String bitmapSizeString = bitmapSizeText(bitmap);
                String viewSizeString = viewSizeText(view);
                abnormalViewList.add(new String[]{outlineTree, bitmapSizeString, viewSizeString});
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                collectBitmapViews(viewGroup.getChildAt(i), stack, abnormalViewList, pageName);
            }
        }

        // Pops this view after its subtree so that siblings and the caller see the correct path.
        stack.remove(NullSafeOps.safeListSize(stack) - 1);
    }

    /**
     * Depth counts every view from the walked root down to the leaf inclusive, so a leaf at the
     * 16th level is the first one reported.
     */
    private void collectDeepViews(View view,
                                  List<View> stack,
                                  List<String[]> abnormalViewList, String pageName) {
        stack.add(view);

        // Only leaf views (plain views or empty groups) are reported
        if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() == 0) {
            if (NullSafeOps.safeListSize(stack) > 15) {
                String outlineTree = buildViewPath(stack, pageName);
                String extraString = "View Depth:" + NullSafeOps.safeListSize(stack);
                abnormalViewList.add(new String[]{outlineTree, extraString});
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                collectDeepViews(viewGroup.getChildAt(i), stack, abnormalViewList, pageName);
            }
        }

        // Restores the path for the next sibling.
        stack.remove(NullSafeOps.safeListSize(stack) - 1);
    }

    /**
     * Uses the larger axis ratio: a 1080x540 bitmap in a 500x300 view gives 2.16 and 1.8, so the
     * ratio is 2.16 and the bitmap is oversized. A view with zero width or height is never
     * flagged.
     */
    private boolean isBitmapOversized(Bitmap bitmap, View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (height > 0 && width > 0) {
            float zoomRatio = ((float) bitmap.getWidth() / width) > ((float) bitmap.getHeight() / height)
                    ? ((float) bitmap.getWidth() / width)
                    : ((float) bitmap.getHeight() / height);
            Log2.debug(TAG, "zoomRatio: " + zoomRatio);
            if (zoomRatio >= BITMAP_SIZE_BOUNDARY) {
                return true;
            }
        } else {
            Log2.debug(TAG, "view size <= 0");
        }
        return false;
    }

    /**
     * Starts with pageName, then adds one line per view from the root to the current view. Each
     * line is indented one more tab and shows SimpleName or SimpleName/idEntry, e.g.
     * "Home\n>FrameLayout/content\n\t>ImageView". No newline follows the last view.
     */
    private String buildViewPath(List<View> stack, String pageName) {
        StringBuilder outlineTree = new StringBuilder();
        outlineTree.append(pageName).append("\n");
        int size = NullSafeOps.safeListSize(stack);
        String prefix = ">";
        for (int i = 0; i < size; i++) {
            View v = NullSafeOps.safeListGet(stack, i);
            outlineTree.append(prefix).append(v.getClass().getSimpleName());
            String idString = null;
            // A view with no resolvable resource id throws here; the exception is dropped and only
            // the class name is shown.
            try {
                idString = v.getResources().getResourceEntryName(v.getId());
            } catch (Throwable ignore) {
            }
            if (!TextUtils.isEmpty(idString)) {
                outlineTree.append("/").append(idString);
            }
            if (i != size - 1) {
                outlineTree.append("\n");
            }
            prefix = "\t" + prefix;
        }
        return outlineTree.toString();
    }

    /**
     * Formats as width#height, e.g. 1080#540.
     */
    private String bitmapSizeText(Bitmap bitmap) {
        return bitmap.getWidth() + "#" + bitmap.getHeight();
    }

    private String viewSizeText(View view) {
        return view.getWidth() + "#" + view.getHeight();
    }
}
