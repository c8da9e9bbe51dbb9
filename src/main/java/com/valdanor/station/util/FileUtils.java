package com.valdanor.station.util;

import android.graphics.Bitmap;

import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.util.compress.ImageCompressConfig;
import com.valdanor.station.util.compress.ImageCompressProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's file helpers for uploads: pictures compressed to bytes with the default
 * {@link ImageCompressConfig} through {@link ImageCompressProcessor}. An empty array means the
 * compression failed; callers then fall back to their own encoding.
 */
public class FileUtils {

    /**
     * Compresses a picture in memory after turning it by rotation degrees. The input bitmap is
     * left to the caller; the bitmaps made on the way are recycled here.
     */
    public static byte[] compressBitmap(Bitmap bitmap, int rotation) {
        List<Bitmap> made = new ArrayList<>();
        byte[] bytes = newProcessor().compressBitmap(bitmap, rotation, made);
        for (Bitmap b : made) {
            if (b != null && b != bitmap && !b.isRecycled()) {
                b.recycle();
            }
        }
        return bytes;
    }

    /**
     * Compresses the picture file at path, turned by its EXIF rotation.
     */
    public static byte[] compressPath(String path) {
        return newProcessor().compressFile(path);
    }

    /**
     * The raw bytes of the file at path; null when it cannot be read (callers then re-encode the
     * picture themselves).
     */
    public static byte[] readBytes(String path) {
        try {
            return java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    private static ImageCompressProcessor newProcessor() {
        return new ImageCompressProcessor(AppContextProvider.getContext(), new ImageCompressConfig());
    }
}
