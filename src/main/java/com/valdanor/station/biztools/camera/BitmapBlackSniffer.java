package com.valdanor.station.biztools.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 从Bitmap判断黑图的黑图嗅探器
 */
public class BitmapBlackSniffer {
    private AtomicInteger blackCount = new AtomicInteger(0); //黑图数量
    private AtomicInteger sniffCount = new AtomicInteger(0); //已嗅探的图片数

    private long lastSniffTime = 0L; //上次嗅探的时间
    private int maxSniffCount; //最大嗅探的次数, 超过该次数后不再嗅探
    private int maxJudgeBlackCount; //嗅探次数超过该值且全部为黑图时, 才判定为黑图
    private int judgeBlackPixel; //判定RGB时黑色的像素数值, 不大于该值时判定为黑色

    public BitmapBlackSniffer() {
        // The three limits come from A/B config strings, with defaults 5, 3 and 10.
        String maxSniffCountS = AbTest.getStringValue("max_sniff_black_cnt_50900", "5");
        maxSniffCount = NumberUtils2.parseInt(maxSniffCountS);

        String maxJudgeBlackCountS = AbTest.getStringValue("max_judge_black_cnt_50900", "3");
        maxJudgeBlackCount = NumberUtils2.parseInt(maxJudgeBlackCountS);

        String judgeBlackPixelS = AbTest.getStringValue("judge_black_pixel_50900", "10");
        judgeBlackPixel = NumberUtils2.parseInt(judgeBlackPixelS);
    }

    /**
     * 检测该图片是否为黑图
     * @param bitmap 需要检测的bitmap
     * @param threshold RGB不高于该值判定为黑色
     * @return bitmap是否是黑图
     */
    private boolean isBlackBitmap(Bitmap bitmap, int threshold) {
        // A frame that could not be decoded counts as black.
        if (bitmap == null) {
            return true;
        }

        // Sampling a 16x16 copy checks only 256 pixels instead of the full frame; no filtering, so
        // each sample is one source pixel.
        Bitmap tmpBitmap = Bitmap.createScaledBitmap(bitmap, 16, 16, false); //直接从bitmap取16x16的像素来分析
        int width = tmpBitmap.getWidth();
        int height = tmpBitmap.getHeight();
        int size = width * height;

        int[] pixels = new int[size];
        tmpBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are already copied out, so the scaled copy can be freed here.
        tmpBitmap.recycle();

        for (int i = 0; i < size; i++) {
            int pixel = pixels[i];
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);

            //大于阈值即判定为非黑色
            if (red > threshold || green > threshold || blue > threshold) {
                return false;
            }
        }

        return true;
    }

    /**
     * 从VideoFrame中嗅探是否为黑图
     * 调用频率过高后会抛弃调用
     * @param frame VideoFrame
     */
    public void sniff(VideoFrame frame) {
        if (AbTest.isTrue("ab_abort_sniff_bitmap_50900", false)) {
            return;
        }

        // Drops calls that come less than 1000 ms after the last accepted one; elapsedRealtime
        // keeps counting through deep sleep and ignores wall-clock changes.
        if (SystemClock.elapsedRealtime() - lastSniffTime < 1000) {
            return;
        }

        lastSniffTime = SystemClock.elapsedRealtime();

        // The counter is bumped before the task runs, so sniffCount counts frames sent for
        // checking, not finished checks; it stops at maxSniffCount and skipped frames are not counted.
        if (sniffCount.get() >= maxSniffCount) {
            return;
        }
        sniffCount.getAndIncrement();

        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread; the frame buffer is read later, so the caller must
                // not reuse it until this task has read it.
                Bitmap bitmap = CameraUtils.getBitmapFromFrame(frame);
                boolean isBlack = isBlackBitmap(bitmap, judgeBlackPixel);

                if (isBlack) {
                    blackCount.getAndIncrement();
                }

                PLog.i("BitmapBlackSniff", "sniff black ans: %s", isBlack);
            }
        });
    }

    /**
     *
     * @return 是否是黑图
     */
    public boolean isBlackDetected() {
        // With the defaults (5 sniffs, judge 3) this needs at least 4 sniffs, every one black.
        // Skipped frames are not counted, so once every dispatched check finishes it can equal blackCount.
        return sniffCount.get() > maxJudgeBlackCount && sniffCount.get() == blackCount.get();
    }
}
