package com.valdanor.station.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.base.clipboard.ClipboardHandler;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * Copying text to, reading and clearing the system clipboard, through the sensitive-API guard.
 */
public class ClipboardUtil {
    private static final String TAG = "Station.ClipboardUtil";

    private static ClipboardManager manager() {
        Context context = AppContextProvider.getContext();
        return context == null ? null : (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * @return whether the text was put on the clipboard
     */
    public static boolean copyText(String text) {
        ClipboardManager manager = manager();
        if (manager == null || text == null) {
            PLog.w(TAG, "nothing copied");
            return false;
        }
        SensitiveApiGuard.setPrimaryClip(manager, ClipData.newPlainText("station", text));
        return true;
    }

    public static boolean copy(String text) {
        return copyText(text);
    }

    public static boolean copyToClipboard(String text) {
        return copyText(text);
    }

    /**
     * The clipboard's text, null when it holds none.
     */
    public static String getText() {
        return ClipboardHandler.readClipboardText();
    }

    public static void clearClipboard() {
        ClipboardManager manager = manager();
        if (manager != null) {
            SensitiveApiGuard.setPrimaryClip(manager, ClipData.newPlainText("", ""));
        }
    }
}
