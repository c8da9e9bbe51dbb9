/*
 * Draws a texture through the filter at the current position of a wrapping filter list. During a
 * slide it splits the frame with scissor rects, so a neighbouring filter covers one strip of it.
 * drawFrame picks the plain path or a split path from slideDirection and scrollOffset. The split
 * paths move scrollOffset with a Scroller and, when the animation ends with pendingReload set,
 * rotate the prev/current/next window and report the new model to the SlideListener. Rotation
 * happens inside drawFrame: it destroys the filter leaving the window and builds, initialises and
 * sizes a new neighbour.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.widget.Scroller;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter.GpuFilter;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter.GpuFilterGroup;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ImageLoader;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ImageLoaderShell;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.nio.FloatBuffer;
import java.util.List;

public class SlideGpuFilterGroup extends GpuFilterGroup {

    /**
     * The same geometry is passed unchanged to every filter draw in this class.
     */
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;

    private List<FilterModel> filterModels;
    /**
     * Position of currentFilter in filterModels; it wraps to 0 past the end and to the last entry
     * below 0.
     */
    private int index;

    /**
     * 1 sends drawFrame to drawScrollNext, -1 to drawScrollPrev, and 0 means no slide.
     */
    int slideDirection;
    /**
     * Split x position in pixels, driven by the scroller while the animation runs.
     */
    int scrollOffset;
    boolean scrolling;

    private Scroller scroller;
    private SlideListener listener;
    /**
     * When false, the split paths draw only currentFilter over the whole viewport.
     */
    private boolean sliding;
    /**
     * Tells the finishing animation to rotate the filter window; the shift methods clear it.
     */
    boolean pendingReload;
    /**
     * Limits onSlideStart to one call per slide; it is reset when the animation ends.
     */
    private boolean switchNotified;

    private int width;
    private int height;

    private Context context;
    private PddHandler handler;

    /**
     * Three-filter window centred on index; the shift methods rotate it by one step.
     */
    private GpuFilter prevFilter;
    private GpuFilter currentFilter;
    private GpuFilter nextFilter;


    /**
     * An index past the end of the list gives a default GpuFilter with no model. With a LUT uri
     * the image load is posted to the handler instead of running here; without one the intensity
     * is set to 0.
     */
    private GpuFilter createFilter(int nextIndex) {
        FilterModel filterModel = nextIndex < NullSafeOps.safeListSize(filterModels) ? NullSafeOps.safeListGet(filterModels, nextIndex) : null;
        if (filterModel == null) {
            return new GpuFilter();
        }
        GpuFilter filter = new GpuFilter(0f);
        filter.setTag("SlideGpuFilterGroup");
        String lutUri = filterModel.getFilterLutUri();
        if (!TextUtils.isEmpty(lutUri)) {
            String url = lutUri;
            handler.post("SlideGpuFilterGroup#getFilter", new Runnable() {
                @Override
                public void run() {
                    ImageLoaderShell.getInstance().loadImage(context, url, new ImageLoader.ImageLoadCallback() {
                    });
                }
            });
        } else {
            filter.setIntensity(0f);
        }
        Logger.d("SlideGpuFilterGroup", "getFilter is " + filterModel.toString());
        return filter;
    }

    /**
     * Re-applies the filter's own LUT and intensity when it has a LUT; the shift methods call it
     * on the filter that has just become current.
     */
    private void prepareFilter(GpuFilter filter) {
        if (filter.getLut() != null) {
            filter.setLut(filter.getLut());
            filter.setIntensity(filter.getIntensity());
        }
    }


    private void drawScrollNext(int tex) {

        // computeScrollOffset returns true while the animation is still running, so scrollOffset
        // follows the scroller's current x on each frame.
        if (scrolling && scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();

            drawSplitNext(tex);
        } else {

            // The last frame is drawn before cleanup, so the final offset is still shown once.
            drawSplitNext(tex);

            if (scrolling) {
                // animation ends
                if (pendingReload) {
                    shiftToPrevious();
                    if (listener != null) {
                        listener.onFilterChanged(NullSafeOps.safeListGet(filterModels, index), index);
                    }
                }

                // Clearing these lets the next drawFrame take the plain path.
                scrollOffset = 0;
                slideDirection = 0;
                scrolling = false;
                switchNotified = false;
            }
        }
    }

    private void drawScrollPrev(int tex) {

        if (scrolling && scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();

            drawSplitPrev(tex);
        } else {

            drawSplitPrev(tex);

            if (scrolling) {
                // animation ends
                if (pendingReload) {
                    // A reveal from the right ends on the next filter, so the window rotates
                    // forwards.
                    shiftToNext();
                    if (listener != null) {
                        listener.onFilterChanged(NullSafeOps.safeListGet(filterModels, index), index);
                    }
                }

                scrollOffset = 0;
                slideDirection = 0;
                scrolling = false;
                switchNotified = false;
            }
        }
    }

    private void notifySwitchStart() {
        if (switchNotified) {
            return;
        }
        if (listener != null) {
            listener.onSlideStart();
        }
        switchNotified = true;
    }

    /**
     * prevFilter fills the left strip and currentFilter the rest. For example, width 720 and
     * scrollOffset 200 give prev on x 0..200 and current on x 200..720.
     */
    private void drawSplitNext(int tex) {
        GLES20.glViewport(0, 0, width, height);
        if (sliding) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(0, 0, scrollOffset, height);
            if (prevFilter != null) {
                prevFilter.draw(tex, vertexBuffer, textureBuffer);
            }
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            GLES20.glViewport(0, 0, width, height);
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(scrollOffset, 0, width - scrollOffset, height);
            if (currentFilter != null) {
                currentFilter.draw(tex, vertexBuffer, textureBuffer);
            }
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        } else {
            if (currentFilter != null) {
                currentFilter.draw(tex, vertexBuffer, textureBuffer);
            }
        }
    }


    /**
     * Mirrors drawSplitNext: with width 720 and scrollOffset 200, current covers x 0..520 and
     * nextFilter the right strip 520..720.
     */
    private void drawSplitPrev(int texture) {
        GLES20.glViewport(0, 0, width, height);
        if (sliding) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(0, 0, width - scrollOffset, height);
            if (currentFilter != null) {
                currentFilter.draw(texture, vertexBuffer, textureBuffer);
            }
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            GLES20.glViewport(0, 0, width, height);
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(width - scrollOffset, 0, scrollOffset, height);
            if (nextFilter != null) {
                nextFilter.draw(texture, vertexBuffer, textureBuffer);
            }
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        } else {
            if (currentFilter != null) {
                currentFilter.draw(texture, vertexBuffer, textureBuffer);
            }
        }
    }

    /**
     * The index moves first so that previousIndex works from the new position. For example, 5
     * models at index 0 become index 4, and the new prev is built for 3. The old next is destroyed
     * and the other two slide over.
     */
    private void shiftToPrevious() {
        retreatIndex();
        if (nextFilter != null) {
            nextFilter.destroy();
        }
        nextFilter = currentFilter;
        currentFilter = prevFilter;
        prevFilter = createFilter(previousIndex());
        prevFilter.init();
        prevFilter.onOutputSizeChanged(width, height);
        prepareFilter(currentFilter);
        pendingReload = false;
    }

    /**
     * Forward rotation: with 5 models at index 4, index wraps to 0 and the new next is built for
     * 1; the old prev is destroyed.
     */
    private void shiftToNext() {
        advanceIndex();
        if (prevFilter != null) {
            prevFilter.destroy();
        }
        prevFilter = currentFilter;
        currentFilter = nextFilter;
        nextFilter = createFilter(nextIndex());
        nextFilter.init();
        nextFilter.onOutputSizeChanged(width, height);
        prepareFilter(currentFilter);
        pendingReload = false;
    }

    private void releaseFilters() {
        if (currentFilter != null) {
            currentFilter.destroy();
        }
        if (prevFilter != null) {
            prevFilter.destroy();
        }
        if (nextFilter != null) {
            nextFilter.destroy();
        }
    }

    /**
     * Wraps to the last entry; for example, index 0 with 3 models gives 2.
     */
    private int previousIndex() {
        int prevIndex = index - 1;
        if (prevIndex < 0) {
            prevIndex = NullSafeOps.safeListSize(filterModels) - 1;
        }
        return prevIndex;
    }

    /**
     * Wraps past the last entry to 0. An empty list also gives 0, which createFilter turns into a
     * default filter.
     */
    private int nextIndex() {
        int nextIndex = index + 1;
        if (nextIndex >= NullSafeOps.safeListSize(filterModels)) {
            nextIndex = 0;
        }
        return nextIndex;
    }

    private void advanceIndex() {
        index++;
        if (index >= NullSafeOps.safeListSize(filterModels)) {
            index = 0;
        }
    }

    private void retreatIndex() {
        index--;
        if (index < 0) {
            index = NullSafeOps.safeListSize(filterModels) - 1;
        }
    }

    /**
     * Idle frames draw currentFilter across the full viewport. A set direction first fires
     * onSlideStart once per slide, then draws the split view.
     */
    @Override
    public void drawFrame(int texture) {
        if (slideDirection == 0 && scrollOffset == 0) {
            GLES20.glViewport(0, 0, width, height);
            if (currentFilter != null) {
                currentFilter.draw(texture, vertexBuffer, textureBuffer);
            }
        } else if (slideDirection == 1) {
            notifySwitchStart();
            drawScrollNext(texture);
        } else if (slideDirection == -1) {
            notifySwitchStart();
            drawScrollPrev(texture);
        }
    }

    /**
     * The base group's resources are released first, then the three windowed filters.
     */
    @Override
    public void release() {
        super.release();

        releaseFilters();
    }

    public interface SlideListener {

        void onSlideStart();

        void onFilterChanged(FilterModel filterModel, int index);

    }
}
