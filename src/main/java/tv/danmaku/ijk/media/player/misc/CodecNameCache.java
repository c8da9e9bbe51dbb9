/*
 * Keeps a process-wide map from MIME type to a decoder name chosen by CodecNameParser.
 * preParseCodecName fills it in bulk on a background task, and cacheCodecName adds one entry at a
 * time. A feature flag, read once when the singleton is built, gates all three public methods:
 * when it is off, nothing is stored and lookups return an empty string. The map is concurrent, so
 * the background fill and callers on other threads share it without extra locking.
 */
package tv.danmaku.ijk.media.player.misc;

import android.text.TextUtils;

import com.valdanor.core.log.PddLogger;
import com.valdanor.pdd_av_foundation.common.AbTestConfig;
import com.valdanor.pdd_av_foundation.common.TaskRunner;
import com.valdanor.core.config.Configuration;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CodecNameCache {
    private static final String TAG = "CodecNameCache";

    /**
     * Keyed by MIME type exactly as given, and an entry is added only when both the key and the
     * codec name are non-empty.
     */
    private ConcurrentHashMap<String, String> mCodecMap = new ConcurrentHashMap<>();

    private final boolean mEnableCodecCache = AbTestConfig.getInstance().isEnabled("ab_use_cache_codec_5640", true);

    /**
     * Comma-separated MIME list for the bulk fill; with the default, preParseCodecName resolves
     * "video/avc" and then "video/hevc".
     */
    private final String mCodecMimeTypeList = Configuration.getInstance().getConfiguration("player_base.codec_mimetype_list", "video/avc,video/hevc");

    private volatile static CodecNameCache sInstance;
    private CodecNameCache() {

    }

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

    public void preParseCodecName() {
        if (!mEnableCodecCache) {
            return;
        }
        TaskRunner.getInstance().execute("CodecNameCache#preParseCodecName", new Runnable() {
            @Override
            public void run() {
                parseCodecNames();
            }
        });
    }

    private void parseCodecNames() {
        // Any exception is caught and logged, so entries stored before the failure stay in the
        // map.
        try {
            String[] mimeTypeLists = TextUtils.split(mCodecMimeTypeList, ",");
            if(mimeTypeLists == null || mimeTypeLists.length == 0){
                return;
            }
            List<String> mimeList = Arrays.asList(mimeTypeLists);
            for (String mime : mimeList) {
                if (!TextUtils.isEmpty(mime)) {
                    final String codecName = CodecNameParser.parseCodecName(mime);
                    PddLogger.info(TAG, "preParseCodecName mime:" + mime + " codecName:" + codecName);
                    if (!TextUtils.isEmpty(codecName)) {
                        mCodecMap.put(mime, codecName);
                    }
                }
            }
        } catch (Exception e) {
            PddLogger.info(TAG, "preParseCodecName failed");
            e.printStackTrace();
        }
    }

    public String getCachedCodecName(String mime) {
        if(!mEnableCodecCache){
            return "";

        }
        // Returns null for a MIME type never cached, which differs from the empty string returned
        // when the flag is off.
        return mCodecMap.get(mime);
    }

    public void cacheCodecName(String mime, String codecName) {
        if(!mEnableCodecCache){
            return;
        }
        if(TextUtils.isEmpty(mime) || TextUtils.isEmpty(codecName)){
            return;
        }
        mCodecMap.put(mime, codecName);
        PddLogger.info(TAG, "cacheCodecName " + mCodecMap.size());
    }

}
