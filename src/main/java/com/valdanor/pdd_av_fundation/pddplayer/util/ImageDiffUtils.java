/*
 * Compares two bitmaps with a DCT perceptual hash. scaleBitmap shrinks each image to a square, and
 * createGrayImage reads its pixels, optionally as gray, then recycles the scaled copy.
 * dctImageHash keeps the 8×8 low-frequency DCT corner and turns it into 64 bits via computeHash.
 * hammingDistance counts the bits that differ, 0 meaning equal hashes. Everything is static, with
 * no shared state.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.IOException;
import java.lang.reflect.Array;

public class ImageDiffUtils {
    private static final String TAG = "ImageDiffUtils";

    //离散余弦变换
    private static double[][] DCT(int[] ARGBs, int size) {
        // Returns C·S·Cᵀ, with C from coefficient and S the pixels laid out row by row. Each
        // packed 0xRRGGBB int enters as one number, so red weighs 65536, green 256 and blue 1.
        double[][] sArr, countsArr;
        sArr = new double[size][size];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                int pixel = ARGBs[i * size + j];
                sArr[i][j] = (double) (pixel);
            }
        }
        double[][] iArr = coefficient(size);
        double[][] tArr = transposingMatrix(iArr, size);
        countsArr = matrixMultiply(matrixMultiply(iArr, sArr, size), tArr, size);
        return countsArr;
    }


    /**
     * Keeps the top-left 8×8 low-frequency corner, so entry r*8+c holds coefficient [r][c]. A size
     * below 8 makes the copy throw.
     */
    private static double[] DCT8(int[] ARGBs, int size) {
        int subSize = 8;
        double[][] countArr = DCT(ARGBs, size);
        double[] countsArr = new double[subSize * subSize];
        int k = 0;
        for (int i = 0; i < subSize; i++) {
            System.arraycopy(countArr[i], 0, countsArr, k, subSize);
            k += subSize;
        }
        return countsArr;
    }

    //生成DCT变换需要的系数矩阵
    private static double[][] coefficient(int size) {
        double[][] iArr;
        iArr = new double[size][size];
        // These factors make the rows orthonormal; for N = 32, c0 ≈ 0.1768 and cx = 0.25.
        double c0 = Math.sqrt(1.0 / size);
        double cx = Math.sqrt(2.0d / size);
        for (int j = 0; j < size; j++) {
            iArr[0][j] = c0;
        }
        for (int i = 1; i < size; i++) {
            for (int j = 0; j < size; j++) {
                iArr[i][j] = cx * Math.cos((i * Math.PI * (j + 0.5d)) / size);
            }
        }
        return iArr;
    }

    //获取像素点rgb的平均值
    private static int[] computeAvgRgb(int[] argbArray) {
        // Per-channel averages with truncating division, so red values 10 and 11 average to 10. An
        // empty array divides by zero.
        int[] rgb0 = new int[3];
        for (int i = 0; i < argbArray.length; i++) {
            rgb0[0] += (argbArray[i] >> 16) & 0xff;
            rgb0[1] += (argbArray[i] >> 8) & 0xff;
            rgb0[2] += (argbArray[i]) & 0xff;
        }
        rgb0[0] = rgb0[0] / argbArray.length;
        rgb0[1] = rgb0[1] / argbArray.length;
        rgb0[2] = rgb0[2] / argbArray.length;
        return rgb0;
    }

    /**
     * The weights add up to 128, so >> 7 divides by 128: (200, 100, 50) gives 15850 >> 7 = 123.
     */
    private static int computeGray(int color) {
        return (Color.red(color) * 38 + Color.green(color) * 75 + Color.blue(color) * 15) >> 7;
    }

    /**
     * Bit i is set only when value i is strictly above the mean, so {1, 3} has mean 2 and hash 2.
     * The 64 values from DCT8 fill every bit of the long.
     */
    private static long computeHash(double[] pixels) {
        long rev = 0;
        long bit = 1;
        double ave = 0;
        for (double v : pixels) {
            ave += v;
        }
        ave = ave / pixels.length;

        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] > ave) {
                rev = rev | bit;
            }
            bit = bit << 1;
        }
        return rev;
    }

    /**
     * Returns the Hamming distance, from 0 to 64; dBitmapSize must be at least 8. With recycle
     * true, the caller's bitmaps are recycled.
     */
    public static int computeImageDiff(Bitmap image1, Bitmap image2, int dBitmapSize, boolean recycle, boolean isOnlyGray) throws IOException {
        long start = System.currentTimeMillis();
        PlayerLogger.i(TAG, "", "computeBefore " + start);

        int bitmapSize = dBitmapSize;

        Bitmap resizedImg1 = scaleBitmap(image1, recycle, bitmapSize);
        Bitmap resizedImg2 = scaleBitmap(image2, recycle, bitmapSize);

        int[] rbgArray1 = createGrayImage(resizedImg1, bitmapSize, isOnlyGray);
        int[] rbgArray2 = createGrayImage(resizedImg2, bitmapSize, isOnlyGray);

        long hash1 = dctImageHash(rbgArray1, bitmapSize);
        long hash2 = dctImageHash(rbgArray2, bitmapSize);
        int diff = hammingDistance(hash1, hash2);
        long end = System.currentTimeMillis();
        PlayerLogger.i(TAG, "", "computeAft " + (end - start));
        return diff;
    }

    /**
     * 利用DCT感知哈希算法算出每张图的RGB哈希值和平均RGB值
     *
     * @return 返回两张图的RGB哈希值和平均RGB的差
     */
    public static int[] computeImageDiff(Bitmap image1, Bitmap image2, boolean recycle) throws IOException {
        int[] diffArray = new int[2];
        long start = System.currentTimeMillis();
        PlayerLogger.i(TAG, "", "computeBefore " + start);

        int bitmapSize = 32;

        Bitmap resizedImg1 = scaleBitmap(image1, recycle, bitmapSize);
        Bitmap resizedImg2 = scaleBitmap(image2, recycle, bitmapSize);

        int[] rbgArray1 = createGrayImage(resizedImg1, bitmapSize, false);
        int[] rbgArray2 = createGrayImage(resizedImg2, bitmapSize, false);

        long hash1 = dctImageHash(rbgArray1, bitmapSize);
        long hash2 = dctImageHash(rbgArray2, bitmapSize);

        int[] rgb1 = computeAvgRgb(rbgArray1);
        int[] rgb2 = computeAvgRgb(rbgArray2);
        diffArray[0] = hammingDistance(hash1, hash2);
        // Sum of the absolute channel-average differences, from 0 to 765: (100, 50, 20) against
        // (90, 60, 20) gives 20.
        diffArray[1] = Math.abs(rgb1[0] - rgb2[0]) + Math.abs(rgb1[1] - rgb2[1]) + Math.abs((rgb1[2] - rgb2[2]));
        PlayerLogger.i(TAG, "hash1 = " + hash1 + ", hash2 = " + hash2 + ", rgb1 = " + rgb1[0] + "|" + rgb1[1] + "|" + rgb1[2] + ", rgb2 = " + rgb2[0] + "|" + rgb2[1] + "|" + rgb2[2]);
        long end = System.currentTimeMillis();
        PlayerLogger.i(TAG, "", "computeAft " + (end - start));
        return diffArray;
    }

    private static int[] createGrayImage(final Bitmap resizedImg, int bitmapSize, boolean onlyGray) {
        int size = bitmapSize * bitmapSize;
        int[] rbgArray = new int[size];
        resizedImg.getPixels(rbgArray, 0, bitmapSize, 0, 0, bitmapSize, bitmapSize);
        // scaleBitmap always returns a bitmap other than the caller's, so this recycles only the
        // scaled copy.
        resizedImg.recycle();
        if (onlyGray) {
            int AvgGrayLevel;
            for (int i = 0; i < size; i++) {
                //灰度值
                AvgGrayLevel = computeGray(rbgArray[i]);
                rbgArray[i] = Color.rgb(AvgGrayLevel, AvgGrayLevel, AvgGrayLevel);
            }
        }

        // Clears alpha, so a gray of 123, stored as 0xFF7B7B7B by Color.rgb, becomes 0x7B7B7B =
        // 8092539.
        for (int i = 0; i < size; i++) {
            //去除argb中的透明度
            rbgArray[i] = rbgArray[i] & 0x00ffffff;
        }

        return rbgArray;
    }

    public static long dctImageHash(int[] rbgArray, int bitmapSize) {
        double[] iDCT8 = DCT8(rbgArray, bitmapSize);
        return computeHash(iDCT8);
    }


    /**
     * Gives the same result as Long.bitCount(hash1 ^ hash2); 0b1011 against 0b0001 gives 2.
     */
    public static int hammingDistance(long hash1, long hash2) {
        long x = hash1 ^ hash2;
        final long m1 = 0x5555555555555555L;
        final long m2 = 0x3333333333333333L;
        final long h01 = 0x0101010101010101L;
        final long m4 = 0x0f0f0f0f0f0f0f0fL;
        // Counts bits pairwise, then per nibble, then per byte. Multiplying by h01 sums the bytes
        // into the top byte; that sum is at most 64, so the signed shift reads it exactly.
        x -= (x >> 1) & m1;
        x = (x & m2) + ((x >> 2) & m2);
        x = (x + (x >> 4)) & m4;
        return (int) ((x * h01) >> 56);
    }

    private static double[][] matrixMultiply(double[][] iArr, double[][] sArr, int size) {
        double[][] countsArr;
        countsArr = new double[size][size];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                double sum = 0.0;
                for (int k = 0; k < size; k++) {
                    sum += iArr[i][k] * sArr[k][j];
                }
                countsArr[i][j] = sum;
            }
        }
        return countsArr;
    }

    /**
     * A null or zero-sized image throws IOException. Width and height scale separately, so 640×360
     * to 32 uses 0.05 and about 0.0889.
     */
    private static Bitmap scaleBitmap(Bitmap image, boolean recycle, float bSize) throws IOException {
        if (image == null) {
            throw new IOException("invalid image");
        }
        // 先进行缩放
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        if (srcWidth == 0 || srcHeight == 0) {
            throw new IOException("invalid image");
        }

        Matrix matrix = new Matrix();
        matrix.postScale(bSize / srcWidth, bSize / srcHeight);

        Bitmap resizedImg = Bitmap.createBitmap(image, 0, 0, srcWidth, srcHeight, matrix, false);
        // createBitmap may return the source itself; the copy keeps the result distinct, so
        // recycling the result never recycles the caller's image.
        if (resizedImg == image) {
            resizedImg = image.copy(Bitmap.Config.ARGB_8888, false);
        }
        if (recycle) {
            image.recycle();
        }
        return resizedImg;
    }

    private static double[][] transposingMatrix(double[][] iArr, int size) {
        double[][] temp = new double[size][size];
        for (int v = 0; v < size; v++) {
            for (int w = 0; w < size; w++) {
                temp[v][w] = iArr[w][v];
            }
        }
        return temp;
    }
}
