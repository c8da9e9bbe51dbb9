package com.valdanor.station.personal.chat.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.biztools.download.BaseDownloadInfo;
import com.valdanor.station.biztools.download.IrisDownloadTask;
import com.valdanor.station.functional.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Media helpers of the chat: the video's length, size and first frame for a video message, saving
 * that frame, fetching a message's video, and the template hashes the chat must not render.
 */
public class ChatMediaUtils {

    public interface DownloadCallback2 {
        void onDownloaded(String url, BaseDownloadInfo downloadInfo);
    }

    /** The lego template hashes that the config ("chat.msg_black_list", a JSON array) bars. */
    public static List<String> getMsgBlackList() {
        List<String> hashes = new ArrayList<>();
        JsonArray array = JsonUtil.fromJson(Configuration.getInstance().getConfiguration("chat.msg_black_list", "[]"), JsonArray.class);
        if (array != null) {
            for (JsonElement element : array) {
                if (element != null && element.isJsonPrimitive()) {
                    hashes.add(element.getAsString());
                }
            }
        }
        return hashes;
    }

    /** Downloads url into dir as fileName; the callback hears of it once the file is there. */
    public static void downloadFile(String url, String dir, String fileName, DownloadCallback2 callback) {
        BaseDownloadInfo info = new BaseDownloadInfo("", url);
        new IrisDownloadTask(info, new IrisDownloadTask.DownloadListener2() {
            @Override
            public void onFailed() {
                Logger.e("ChatMediaUtils", "download failed " + url);
            }

            @Override
            public void onSuccess(String filePath, BaseDownloadInfo baseDownloadInfo) {
                callback.onDownloaded(url, baseDownloadInfo);
            }

            @Override
            public void onProgress3(long unExpectProgress) {
            }
        }, dir, "chat_download_" + fileName).startDownload(null, fileName);
    }

    /** The video's length in milliseconds, 0 when it can't be read. */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Logger.e("ChatMediaUtils", "getVideoDuration " + e);
            return 0;
        } finally {
            release(retriever);
        }
    }

    public static double getFileSizeMb(String path) {
        return new File(path).length() / (1024.0 * 1024.0);
    }

    /** The video's first frame, null when it can't be read. */
    public static Bitmap getVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Logger.e("ChatMediaUtils", "getVideoFrame " + e);
            return null;
        } finally {
            release(retriever);
        }
    }

    /** Saves the bitmap as a JPEG in the app's cache; its path, or null when nothing was saved. */
    public static String saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(AppContextProvider.getContext().getCacheDir(), "chat_frame_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.e("ChatMediaUtils", "saveBitmap " + e);
            return null;
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Logger.e("ChatMediaUtils", "release " + e);
        }
    }
}
