/*
 * Camera helpers for cropping NV21 frames and computing centred crop rectangles, for display and
 * tall-screen queries, and for picking preview sizes and camera ids. Supported size lists are
 * shared through static fields with accessors synchronized on the class. Preview selection runs
 * selectPreviewSize → selectBestSizeByRatio → findSizeWithinRatio, widening the aspect tolerance
 * step by step. It then compares the pick's area with a configured percent threshold and reports
 * oversize picks. The tall-screen flag is computed once, cached, and consulted by
 * getRealScreenSize.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CameraUtils {
    /**
     * Shared size lists; each setter stores the given list reference without copying it.
     */
    public static List<Size> previewSizes;
    public static List<Size> pictureSizes;
    public static List<Size> videoSizes;
    public static List<Size> highSpeedSizes;
    public static List<Size> thumbnailSizes;
    public static List<Size> fallbackSizes;
    public static List<Size> zoomSizes;
    public static List<Size> surfaceSizes;

    /**
     * Cache for isTallScreen: tallCheckDone becomes true on the first call, and every later call
     * returns tallScreen unchanged.
     */
    private static volatile boolean tallCheckDone = false;
    private static volatile boolean tallScreen = false;//高宽比≥1.97为TallScreen True,否则为 False

    /**
     * Read once at class initialization from the camera.area_over_percent_thresh key, with 180
     * given as the default; selectPreviewSize reports a pick whose area exceeds this percent of
     * maxSize.
     */
    private static final int areaOverPercentThreshold = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.area_over_percent_thresh", String.valueOf(180)), 180);

    private static HashMap<String, Long> sizeCache = new HashMap<>();

    /**
     * Crops an NV21 frame into a new NV21 buffer and returns null if the requested rectangle runs
     * past the image. Bounds are checked first, then offsets and sizes are rounded down to
     * multiples of 4, which only shrinks the rectangle and keeps cropY even so chroma rows stay
     * paired. Example: a 640x480 image with offset (10,6) and size 101x50 becomes offset (8,4) and
     * size 100x48, giving a 4800-byte Y plane plus 2400 bytes of VU, 7200 in all.
     */
    public static byte[] cropNv21(byte[] nv21, final int imageWidth, final int imageHeight, final int offsetX, final int offsetY, final int clipWidth, final int clipHeight) {
        SystemClock.elapsedRealtime();
        int cropX = offsetX;
        int cropY = offsetY;
        int cropW = clipWidth;
        int cropH = clipHeight;
        if (cropX > imageWidth || cropY > imageHeight || cropX + cropW > imageWidth ||
                cropY + cropH > imageHeight) {
            return null;
        }
        cropX = cropX / 4 * 4;
        cropY = cropY / 4 * 4;
        cropW = cropW / 4 * 4;
        cropH = cropH / 4 * 4;
        int ySize = cropW * cropH;
        byte[] bytes = new byte[ySize / 2 + ySize];
        // Destination base for VU rows: the crop's Y plane takes ySize bytes, and subtracting
        // cropY/2 rows lets the loop address chroma rows by the source index i>>1.
        int uvLocation = ySize - cropY / 2 * cropW;
        // Start of the source VU plane, which follows imageWidth*imageHeight Y bytes, shifted by
        // cropX; cropX is even after rounding, so the copy starts on a V byte.
        int offset = imageHeight * imageWidth + cropX;

        // Copy each Y row; every even source row also carries one interleaved VU row
        for (int i = cropY; i < cropY + cropH; i++) {
            System.arraycopy(nv21, i * imageWidth + cropX, bytes, (i - cropY) * cropW, cropW);

            // cropW interleaved VU bytes cover cropW/2 pixel pairs, matching the Y row width; with
            // cropY even, the copied chroma rows run from cropY/2 to (cropY+cropH)/2 - 1.
            if (i % 2 == 0) {
                int uvHeight = i >> 1;
                System.arraycopy(nv21, uvHeight * imageWidth + offset, bytes, uvHeight * cropW + uvLocation, cropW);
            }
        }
        return bytes;
    }

    /**
     * Holder for a crop rectangle in texture pixels, as returned by computeCropRect.
     */
    public static class CropRect {
        public int left = 0;
        public int top = 0;
        public int width = 0;
        public int height = 0;

        public CropRect(int left1, int top1, int width1, int height1) {
            left = left1;
            top = top1;
            width = width1;
            height = height1;
        }
    }

    /**
     * Computes a rectangle centred in the texture whose aspect ratio matches the camera buffer,
     * with buffer width and height swapped for rotations 90 and 270. If the texture exceeds the
     * buffer in both dimensions, the buffer size is used as is. Otherwise the buffer's aspect
     * ratio is fitted inside the texture, filling either its width or its height. Example:
     * rotation 90, texture 1080x1920 and buffer 1280x720 give 720x1280 at left 180, top 320.
     */
    public static CropRect computeCropRect(int rotation, int textureWidth, int textureHeight, int bufferWidth, int bufferHeight) {
        int top, left, renderWidth, renderHeight;
        if (rotation != 90 && rotation != 270) {
            if (textureWidth > bufferWidth && textureHeight > bufferHeight) {
                renderWidth = bufferWidth;
                renderHeight = bufferHeight;
            } else {
                // Example: texture 720x1280 and buffer 1280x720 at rotation 0 give ratio 0.5625;
                // 1280/0.5625 is at least 720, so the width fills at 720 and the height becomes
                // 405.
                float ratio = bufferHeight * 1.0f / bufferWidth;
                if ((int) (textureHeight * 1.0f / ratio) >= textureWidth) {
                    renderWidth = textureWidth;
                    renderHeight = (int) (textureWidth * ratio);
                } else {
                    renderWidth = (int) (textureHeight * (1 / ratio));
                    renderHeight = textureHeight;
                }
            }
        } else {
            if (textureWidth > bufferHeight && textureHeight > bufferWidth) {
                renderWidth = bufferHeight;
                renderHeight = bufferWidth;
            } else {
                float ratio = bufferWidth * 1.0f / bufferHeight;
                if ((int) (textureHeight * 1.0f / ratio) >= textureWidth) {
                    renderWidth = textureWidth;
                    renderHeight = (int) (textureWidth * ratio);
                } else {
                    renderWidth = (int) (textureHeight * (1 / ratio));
                    renderHeight = textureHeight;
                }
            }
        }

        // Moves each dimension to a multiple of 4 by at most 2: remainder 3 adds 1, remainder 1
        // subtracts 1 and remainder 2 adds 2, so the 405 from the example becomes 404.
        if (renderHeight % 4 != 0) {
            if ((renderHeight + 1) % 4 == 0) {
                renderHeight = renderHeight + 1;
            } else if ((renderHeight - 1) % 4 == 0) {
                renderHeight = renderHeight - 1;
            } else if ((renderHeight + 2) % 4 == 0) {
                renderHeight = renderHeight + 2;
            } else if ((renderHeight - 2) % 4 == 0) {
                renderHeight = renderHeight - 2;
            }
        }

        if (renderWidth % 4 != 0) {
            if ((renderWidth + 1) % 4 == 0) {
                renderWidth = renderWidth + 1;
            } else if ((renderWidth - 1) % 4 == 0) {
                renderWidth = renderWidth - 1;
            } else if ((renderWidth + 2) % 4 == 0) {
                renderWidth = renderWidth + 2;
            } else if ((renderWidth - 2) % 4 == 0) {
                renderWidth = renderWidth - 2;
            }
        }

        // Integer division drops an odd leftover pixel; for the 720x404 example, top is
        // (1280-404)/2 = 438 and left is 0.
        top = (textureHeight - renderHeight) / 2;
        left = (textureWidth - renderWidth) / 2;
        return new CropRect(left, top, renderWidth, renderHeight);
    }

    /**
     * Logs and returns 0 for a null context; otherwise returns the width from the context's
     * resource display metrics.
     */
    public static int getDisplayWidth(Context context) {
        if (context == null) {
            Logger.e("CameraUtils", "getDisplayWidth");
            return 0;
        } else {
            DisplayMetrics displayMetrics = getDisplayMetrics2(context);
            return displayMetrics.widthPixels;
        }
    }

    /**
     * Same as getDisplayWidth but for height, including 0 for a null context.
     */
    public static int getDisplayHeight(Context context) {
        if (context == null) {
            Logger.e("CameraUtils", "getDisplayHeight");
            return 0;
        } else {
            DisplayMetrics displayMetrics = getDisplayMetrics2(context);
            return displayMetrics.heightPixels;
        }
    }

    /**
     * Linear scan; a null array gives false.
     */
    public static boolean containsInt(int[] array, int value) {
        if (array == null) {
            return false;
        }

        for (int i = 0; i < array.length; i++) {
            if (NullSafeOps.safeIntArrayGet(array, i) == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Synchronized so the first caller computes the flag while others wait. tallCheckDone is set
     * before any check, so a pre-Lollipop device or a missing WindowManager caches false
     * permanently.
     */
    private static synchronized boolean isTallScreen(Context context) {
        if (tallCheckDone) {
            return tallScreen;
        }
        tallCheckDone = true;
        tallScreen = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        WindowManager wm = (WindowManager) NullSafeOps.safeGetSystemService(context, Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            display.getRealSize(screenSize);
            float ratio = 0.0f;

            int longer, shorter;
            if (screenSize.x < screenSize.y) {
                shorter = screenSize.x;
                longer = screenSize.y;
            } else {
                shorter = screenSize.y;
                longer = screenSize.x;
            }

            // Orientation-independent ratio of long to short side of the real display: 1080x2340
            // gives about 2.17 (tall), while 1080x1920 gives about 1.78 (not tall).
            ratio = longer / (float) shorter;
            if (ratio >= 1.97f) {
                tallScreen = true;
            }
        }
        return tallScreen;
    }


    private static DisplayMetrics getDisplayMetrics2(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public synchronized static void setPreviewSizes(List<Size> previewSizes) {
        CameraUtils.previewSizes = previewSizes;
    }

    public synchronized static void setPictureSizes(List<Size> sizes) {
        CameraUtils.pictureSizes = sizes;
    }

    public synchronized static void setVideoSizes(List<Size> videoSizes) {
        CameraUtils.videoSizes = videoSizes;
    }

    public synchronized static void setHighSpeedSizes(List<Size> highSpeedSizes) {
        CameraUtils.highSpeedSizes = highSpeedSizes;
    }

    public synchronized static void setThumbnailSizes(List<Size> thumbnailSizes) {
        CameraUtils.thumbnailSizes = thumbnailSizes;
    }

    public synchronized static void setFallbackSizes(List<Size> fallbackSizes) {
        CameraUtils.fallbackSizes = fallbackSizes;
    }

    public synchronized static void setZoomSizes(List<Size> zoomSizes) {
        CameraUtils.zoomSizes = zoomSizes;
    }

    public synchronized static void setSurfaceSizes(List<Size> surfaceSizes) {
        CameraUtils.surfaceSizes = surfaceSizes;
    }

    public synchronized static List<Size> getPreviewSizes() {
        return previewSizes;
    }


    public synchronized static List<Size> getPictureSizes() {
        return pictureSizes;
    }

    public synchronized static List<Size> getVideoSizes() {
        return videoSizes;
    }

    public synchronized static List<Size> getHighSpeedSizes() {
        return highSpeedSizes;
    }

    /**
     * Picks a size by aspect ratio, then measures its area as a percent of maxSize, which must be
     * non-null. The +1 in the divisor keeps a zero maxSize area from dividing by zero. Above the
     * threshold, the full size list is reported. For the three listed actions, the pick is also
     * replaced by the size whose area percent is closest to 100, regardless of its ratio.
     */
    public static Size selectPreviewSize(List<Size> sizes, Size realScreenSize, Size maxSize, String action) {

        Size size = selectBestSizeByRatio(sizes, realScreenSize, maxSize);
        int areaPercent = 0;
        boolean repByBiz = action != null && (NullSafeOps.safeStringEquals("pdd_live_publish", action) || NullSafeOps.safeStringEquals("pdd_capture", action) || NullSafeOps.safeStringEquals("merchant", action));
        if (size != null) {
            // Example: 1920x1080 against maxSize 1280x720 gives 207360000/921601 = 224 percent,
            // over the default 180.
            areaPercent = size.getWidth() * size.getHeight() * 100 / (maxSize.getHeight() * maxSize.getWidth() + 1);
            if (areaPercent > areaOverPercentThreshold) {
                {
                    StringBuilder sizeList = new StringBuilder();
                    Iterator<Size> iterator = NullSafeOps.safeListIterator(sizes);
                    while (iterator.hasNext()) {
                        Size s = iterator.next();
                        if (s == null)
                            continue;

                        sizeList.append(s.getWidth() + "x" + s.getHeight() + ",");

                        if (repByBiz) {
                            int area = s.getWidth() * s.getHeight() * 100 / (maxSize.getHeight() * maxSize.getWidth() + 1);
                            // Continuing the example, 1280x720 scores 99, which is 1 away from 100
                            // against 124 for the current pick, so it takes over; on a tie the
                            // earlier choice stays.
                            if (Math.abs(area - 100) < Math.abs(areaPercent - 100)) {
                                size = s;
                                areaPercent = area;
                            }
                        }
                    }

                    HashMap<String, String> sizeData = new HashMap<>();
                    HashMap<String, Float> extra = new HashMap<>();
                    NullSafeOps.safeMapPut(sizeData, "size_list", sizeList.toString());

                    if (repByBiz) {
                        NullSafeOps.safeMapPut(sizeData, "preview_size", size.getWidth() + "x" + size.getHeight());
                        // area_diff is the final pick's area as a fraction of maxSize, such as
                        // 0.99 in the 1280x720 case.
                        NullSafeOps.safeMapPut(extra, "area_diff", areaPercent / 100.0f);
                    }
                    CameraReporter.reportBigSizeEvents(sizeData, extra);
                }
            }

        }
        return size;
    }

    // 依次放宽比例容差查找，都找不到时不再考虑屏幕尺寸
    public static Size selectBestSizeByRatio(List<Size> sizes, Size realScreenSize, Size maxSize) {
        Size size;
        // Candidates are compared by short side over long side, so maxSize is expected with its
        // width as the shorter side; for example, 720x1280 gives a target of 0.5625.
        float targetRatio = maxSize.getWidth() * 1.0f / maxSize.getHeight() * 1.0f;

        // Tolerances are tried in order with the screen-distance filter, and the first non-null
        // result wins; null comes back only if no size lies within 0.5 even without that filter.
        float[] ratios = {0.05f, 0.12f, 0.15f, 0.2f, 0.5f};

        for (int j = 0; j < 5; j++) {
            size = findSizeWithinRatio(NullSafeOps.safeFloatArrayGet(ratios, j), sizes, targetRatio, realScreenSize, true);
            if (size != null) {
                return size;
            }
        }
        size = findSizeWithinRatio(0.5f, sizes, targetRatio, realScreenSize, false);
        return size;
    }

    /**
     * Accepts sizes, in either orientation, whose short-to-long ratio is strictly within offset of
     * targetRatio. With considerScreenSize, a candidate must also be no farther from the screen
     * than the current pick on both sides: short side against realScreenSize width, long side
     * against its height. Without that flag, the last matching size wins. A candidate with the
     * same dimensions as the current pick is skipped. realScreenSize must be non-null in both
     * modes, because the distances are always recorded.
     */
    public static Size findSizeWithinRatio(float offset, List<Size> sizes, float targetRatio, Size realScreenSize, boolean considerScreenSize) {
        Size size = null;
        float minSize = Float.MAX_VALUE, minRatioOffset = Float.MAX_VALUE;
        Iterator<Size> iterator = NullSafeOps.safeListIterator(sizes);

        while (iterator.hasNext()) {
            Size element = iterator.next();
            if (element == null)
                continue;

            float maxLength = (float) Math.max(element.getHeight(), element.getWidth());
            float minLength = (float) Math.min(element.getHeight(), element.getWidth());
            float ratio = minLength / maxLength;
            // Example: with screen 1080x2340 and target 0.5625, 1920x1080 is accepted with
            // distances 0 and 420; a later 1280x720 is 360 off on the short side, more than 0, so
            // it is rejected.
            boolean sizeLessThanScreen = !considerScreenSize || (Math.abs(minLength - realScreenSize.getWidth()) <= minSize && Math.abs(maxLength - realScreenSize.getHeight()) <= minRatioOffset);
            if (Math.abs(ratio - targetRatio) < offset && sizeLessThanScreen) {
                if (size != null) {
                    if (Math.min(element.getWidth(), element.getHeight()) == Math.min(size.getWidth(), size.getHeight())
                            && Math.max(element.getWidth(), element.getHeight()) == Math.max(size.getWidth(), size.getHeight())) {
                        Logger.d("CameraUtils", "ignore size:%d*%d", element.getHeight(), element.getWidth());
                        continue;
                    }
                }
                size = element;
                minSize = Math.abs(minLength - realScreenSize.getWidth());
                minRatioOffset = Math.abs(maxLength - realScreenSize.getHeight());
            }
            Logger.d("CameraUtils", "retrieveCameraParams" + element);
        }
        return size;
    }

    public static Size getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    public static Size getRealScreenSize(Context context) {
        // Tall screens use Display.getRealSize, which includes areas covered by system
        // decorations; other screens, and a missing WindowManager, fall back to the resource
        // metrics.
        if (isTallScreen(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WindowManager wm = (WindowManager) NullSafeOps.safeGetSystemService(context, Context.WINDOW_SERVICE);
            if (wm == null) {
                return getScreenSize(context);
            }
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            display.getRealSize(screenSize);
            return new Size(screenSize.x, screenSize.y);
        } else {
            return getScreenSize(context);
        }
    }

    /**
     * 根据期望的朝向选择合适的camera
     *
     * @param cameraManager CameraManager
     * @return first: cameraId
     * second：lensFacing，失败时为错误码
     */
    public static Pair<String, Integer> chooseCameraId(CameraManager cameraManager, int preferredCameraId) {
        Logger.i("CameraUtils", "chooseCameraId");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.e("CameraUtils", "chooseCameraId but os lt 21");
            // Each failure returns a null id with a code in second: 42 here, 43 for an empty id
            // list, 44 when the fallback camera reports no facing, and 45 for any thrown Exception
            // or Error.
            return new Pair(null, 42);
        }

        String[] cameraIdList;
        try {
            cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList.length == 0) {
                Logger.e("CameraUtils", "getCameraIdList length = 0");
                return new Pair(null, 43);
            }
            String cameraIdListPrint = Arrays.toString(cameraIdList);
            Logger.i("CameraUtils", " prefer: %d, CameraIdList: %s", preferredCameraId, cameraIdListPrint);

            // 把preferredCameraId转换为CameraCharacteristics里面的LENS_FACING常量
            int expectLensFacing = -1;
            // Only 0 maps to the back lens; every other value asks for the front lens.
            if (preferredCameraId == 0) {
                expectLensFacing = CameraCharacteristics.LENS_FACING_BACK;
            } else {
                expectLensFacing = CameraCharacteristics.LENS_FACING_FRONT;
            }
            // The first camera in list order with the wanted facing is returned.
            for (String cameraId : cameraIdList) {

                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // 如果有配置前后，要优先采用配置的
                if (facing != null && expectLensFacing == facing) {
                    Logger.i("CameraUtils", "chooseCameraId: %s", cameraId);
                    return new Pair(cameraId, facing);
                }
            }
            // 实在是没有找到合适的camera，临时采用cameraId List里面的第一个
            String cameraId = cameraIdList[0];

            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == null) {
                return new Pair(null, 44);
            }
            Logger.i("CameraUtils", "choose first CameraId: %s", cameraId);
            return new Pair(cameraId, facing);
        } catch (Exception e) {
            Logger.e("CameraUtils", "chooseCameraId fail exception: ", e);
            return new Pair(null, 45);
        } catch (Error e) {
            Logger.e("CameraUtils", "chooseCameraId fail error: %s", e);
            return new Pair(null, 45);
        }
    }
}
