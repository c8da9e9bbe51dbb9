/*
 * Keeps a process-wide map from MIME type to decoder codec name, filled by callers through
 * cacheCodecName or by a background pre-parse. preParseCodecName submits a non-blocking task that
 * asks CodecNameParser about each MIME type in a configured comma-separated list and stores the
 * non-empty results. The same task then, if the grey flag allows, hands every cached name to
 * TronMediaPlayer to pre-create codecs. A boolean config read once at construction gates the four
 * public instance methods; when it is off, reads return null or an empty string and writes are
 * dropped.
 */
package com.media.tronplayer.misc;

import android.text.TextUtils;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class CodecNameCache {
    private static final String TAG = "CodecNameCache";
    /**
     * Keyed by MIME type; a later put for the same MIME replaces the earlier name.
     */
    private ConcurrentHashMap<String, String> mCodecMap;
    /**
     * Volatile so that double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile CodecNameCache sInstance;
    private final boolean mEnableCodecCache;
    private final String mCodecMimeTypeList;
    /**
     * Read once when the class loads, so later flag changes have no effect.
     */
    private static final boolean enablePreCreateMediaCodec = InnerPlayerGreyUtil.enablePreCreateMediaCodec;

    private CodecNameCache() {
        mCodecMap = new ConcurrentHashMap<String, String>();
        mEnableCodecCache = BoolConfigShell.getInstance().getBoolean("ab_use_cache_codec_5640", true);
        mCodecMimeTypeList = ExpConfigShell.getInstance()
                .getExtraConfig("player_base.codec_mimetype_list", "video/avc,video/hevc");
    }

    /**
     * The outer check avoids locking once the instance exists, and the inner check stops two
     * threads that both saw null from creating two instances.
     */
    public static CodecNameCache getInstance() {
        if (sInstance == null) {
            synchronized (CodecNameCache.class) {
                if (sInstance == null) {
                    sInstance = new CodecNameCache();
                }
            }
        }
        return sInstance;
    }

    private void parseCodecNames() {
        try {
            // An empty list string yields an empty array, and empty entries such as the middle one
            // in "a,,b" are skipped below.
            String[] mimeTypes = TextUtils.split(mCodecMimeTypeList, ",");
            if (mimeTypes == null || mimeTypes.length == 0) {
                return;
            }
            for (String mime : Arrays.asList(mimeTypes)) {
                if (!TextUtils.isEmpty(mime)) {
                    String codecName = CodecNameParser.parseCodecName(mime);
                    LogShell.getInstance().info(TAG, "preParseCodecName mime:" + mime + " codecName:" + codecName);
                    if (!TextUtils.isEmpty(codecName)) {
                        mCodecMap.put(mime, codecName);
                    }
                }
            }
        } catch (Exception e) {
            LogShell.getInstance().info(TAG, "preParseCodecName failed");
            e.printStackTrace();
        }
    }

    private void preCreateMediaCodec() {
        if (!enablePreCreateMediaCodec) {
            return;
        }
        // values() is a live view of the map, turned into an array below; it is null only when
        // caching is disabled, and an empty map passes an empty array.
        Collection<String> codecNames = CodecNameCache.getInstance().getCacheCodecNames();
        if (codecNames != null) {
            for (String codecName : codecNames) {
                LogShell.getInstance().info(TAG, "preCreateMediaCodec: " + codecName);
            }

            TronMediaPlayer.preCreateMediaCodec(codecNames.toArray(new String[0]));
        }
    }

    public void cacheCodecName(String mime, String codecName) {
        if (!mEnableCodecCache) return;
        if (TextUtils.isEmpty(mime) || TextUtils.isEmpty(codecName)) {
            return;
        }
        mCodecMap.put(mime, codecName);
        LogShell.getInstance().info(TAG, "cacheCodecName " + mCodecMap.size());
    }

    public Collection<String> getCacheCodecNames() {
        // Returns null when disabled, whereas getCachedCodecName returns "", so callers must
        // handle both.
        if (!mEnableCodecCache) return null;
        return mCodecMap.values();
    }

    public String getCachedCodecName(String mime) {
        if (!mEnableCodecCache) return "";
        // Returns null for a MIME that was never cached; ConcurrentHashMap throws on a null key.
        return mCodecMap.get(mime);
    }

    public void preParseCodecName() {
        if (!mEnableCodecCache) return;
        // Runs off the calling thread, so the map may still be empty when this returns; parsing
        // runs before pre-creation so that the codec list is filled first.
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk,
                "CodecNameCache#preParseCodecName",
                new Runnable() {
                    @Override
                    public void run() {
                        parseCodecNames();
                        preCreateMediaCodec();
                    }
                });
    }
}
