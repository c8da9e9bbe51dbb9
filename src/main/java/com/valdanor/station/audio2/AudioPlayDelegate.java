/*
 * Plays one audio URL or a list of them, downloading remote files into a temp audio directory and
 * reusing earlier downloads through the per-user map in AudioCacheStore. Both public play calls
 * post work to the shared Tool handler, which first prunes the cache and then runs
 * downloadAndPlayAudio; download results post back to that handler. A single URL plays as soon as
 * its file is ready and the callback is told; a list is tracked in audioItems and played in order
 * only once every item is cached. Each load, hit or miss, is reported with its cost and file size.
 */
package com.valdanor.station.audio2;

import android.app.PddActivityThread;
import android.text.TextUtils;
import android.util.Log;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.netbar.base.download.bg.BgDownloadInfo;
import com.valdanor.netbar.base.download.bg.BgDownloadTask;
import com.valdanor.netbar.base.storage.dir.InternalStorage;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.biztools.download.UnionDialogDownloadType;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.util.FileOperateUtil;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.station.util.storage.SceneType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AudioPlayDelegate {

    /**
     * Gets onSuccess only for single plays; onFailure comes from the playAudioUrl switch or from
     * any failed download, list or single.
     */
    private AudioPlayDelegate.PlayCallback callback;
    /**
     * State of the current list play, rebuilt by playAudioList and updated by markDownloaded on
     * the Tool handler.
     */
    private List<AudioItem> audioItems = new ArrayList<>();
    private String playScene;
    private String pageSn;

    public interface PlayCallback {
        void onSuccess();
        void onFailure();
    }

    public AudioPlayDelegate(AudioPlayDelegate.PlayCallback callback, String playScene, String pageSn) {
        this.callback = callback;
        this.playScene = playScene;
        this.pageSn = pageSn;
    }

    /**
     * Two passes: the first stops at the first non-null item not yet cached, and the second runs
     * only if none was found, playing each item in list order. It is called again after each list
     * download finishes, so with three items where one is still downloading nothing plays until
     * that download's success marks it.
     */
    private void playAllAudio() {
        boolean flag = true;
        Iterator iterator = NullSafeOps.safeListIterator(audioItems);
        while (iterator.hasNext()) {
            AudioItem item = (AudioItem) iterator.next();
            if (item == null) {
                continue;
            }
            if (!item.cached) {
                flag = false;
                PLog.i("AudioPlayDelegate", "tryPlayAllAudio name: " + item.url);
                break;
            }
        }
        PLog.i("AudioPlayDelegate", "tryPlayAllAudio flag: " + flag);
        if (flag) {
            Iterator playIterator = NullSafeOps.safeListIterator(audioItems);
            while (playIterator.hasNext()) {
                AudioItem item = (AudioItem) playIterator.next();
                if (item == null || item.source == null) {
                    continue;
                }
                // The switch only picks the player; in both branches remote items play from their
                // downloaded localPath and local ones by their url used as a name.
                if (AbUtils.isAudioPlayOpt()) {
                    if (NullSafeOps.safeStringEquals(item.source, "remote")) {
                        AudioManager2.getInstance().playByPath(PddActivityThread.getApplication(), item.localPath);
                    } else {
                        AudioManager2.getInstance().playByName(PddActivityThread.getApplication(), item.url);
                    }
                } else {
                    if (NullSafeOps.safeStringEquals(item.source, "remote")) {
                        StationAudioPlayer.getInstance().playLocalPath(PddActivityThread.getApplication(), item.localPath);
                    } else {
                        StationAudioPlayer.getInstance().playByName(PddActivityThread.getApplication(), item.url);
                    }
                }
            }
        }
    }

    /**
     * Every item with an equal url is marked, so a URL repeated in the list is marked by either
     * download.
     */
    private void markDownloaded(String url, String filePath) {
        Iterator iterator = NullSafeOps.safeListIterator(audioItems);
        while (iterator.hasNext()) {
            AudioItem item = (AudioItem) iterator.next();
            if (item == null || item.url == null) {
                continue;
            }
            if (NullSafeOps.safeStringEquals(item.url, url)) {
                item.cached = true;
                item.localPath = filePath;
            }
        }
    }

    /**
     * fromList decides what happens once the file is ready: true only marks the item for
     * playAllAudio, false plays it at once and tells the callback.
     */
    private void downloadAndPlayAudio(final String url, final boolean fromList) {
        // Returns at once when the proxy reports the call intercepted.
        if (EfixPatchProxy.invoke(url, fromList ? (byte) 1 : (byte) 0, this, 67).intercepted) {
            return;
        }
        HashMap<String, AudioCacheEntry> cache = AudioCacheStore.getInstance().getCache();
        // A hit needs a non-empty path, a finished download and, below, the file still on disk;
        // any other case falls through to a fresh download that overwrites this url's entry.
        AudioCacheEntry audioEntity = (AudioCacheEntry) NullSafeOps.safeHashMapGet(cache, url);

        // 使用缓存播放
        if (audioEntity != null && !TextUtils.isEmpty(audioEntity.filePath) && audioEntity.downloadSuccess) {
            final File targetFile = new File(audioEntity.filePath);
            // 如果缓存文件存在，直接播放本地文件
            if (NullSafeOps.safeFileExists(targetFile)) {
                PLog.i("AudioPlayDelegate", "downloadAndPlayAudio targetFile exist, audioEntity: %s", audioEntity.toString());
                //更新缓存中最后一次使用时间
                audioEntity.lastUseTime = TimeStamp.getRealLocalTimeV2();
                // Refreshing lastUseTime and saving keeps the entry inside clearExpiredCache's
                // one-week window.
                AudioCacheStore.getInstance().saveCache(JsonUtil.toJson(cache), "use_cache");
                // 列表播放
                if (fromList) {
                    // List mode only marks the item; the final playAllAudio call in playAudioList
                    // plays it once every item is ready.
                    markDownloaded(url, audioEntity.filePath);
                } else { // 单个播放
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "", new Runnable() {
                        @Override
                        public void run() {
                            if (AbUtils.isAudioPlayOpt()) {
                                AudioManager2.getInstance().playByPath(PddActivityThread.getApplication(), targetFile.getAbsolutePath());
                            } else {
                                StationAudioPlayer.getInstance().playLocalPath(PddActivityThread.getApplication(), targetFile.getAbsolutePath());
                            }
                            ConsumerUtil.acceptOnUiThread(callback, PlayCallback::onSuccess);
                        }
                    });
                }
                // Cache hits are reported with zero cost.
                reportAudioLoad(0L, true, targetFile.getAbsolutePath(), url, getFileSize(targetFile.getAbsolutePath()), true);
                return;
            }
        }

        // 不使用缓存，直接下载到本地播放
        final long startTime = TimeStamp.getRealLocalTimeV2();
        // Names start with the download start time; with the switch on, the url's hash is added so
        // two URLs started in the same millisecond get different files. E.g. start 1700 and a url
        // ending in clip.mp3 give 1700_<hash>.mp3.
        String fileName = "";
        if (AbTest.isTrue("ab_audio_file_name_hash_5310", true)) {
            fileName = startTime + "_" + NullSafeOps.safeStringHashCode(url) + "." + getFileExtension(url);
        } else {
            fileName = startTime + "." + getFileExtension(url);
        }
        String absolutePath = InternalStorage.getSceneDir(SceneType.TEMP_AUDIO, PddActivityThread.getApplication()).getAbsolutePath();
        final File targetFile = new File(absolutePath, fileName);
        // Saved as unfinished before the download starts, so if it fails or never ends the entry
        // still names the file, and the next clearExpiredCache removes both.
        final AudioCacheEntry newEntry = new AudioCacheEntry();
        newEntry.filePath = targetFile.getAbsolutePath();
        newEntry.lastUseTime = TimeStamp.getRealLocalTimeV2();
        newEntry.downloadSuccess = false;
        NullSafeOps.safeHashMapPut(cache, url, newEntry);
        AudioCacheStore.getInstance().saveCache(JsonUtil.toJson(cache), "download_start");
        PLog.i("AudioPlayDelegate", "downloadAndPlayAudio url: %s, dirPath: %s, fileName: %s, targetFile: %s", url, absolutePath, fileName, targetFile.getAbsolutePath());
        // Both listener callbacks post back to the Tool handler, the same one that runs the
        // playAudioUrl and playAudioList work.
        new BgDownloadTask(UnionDialogDownloadType.UNION_DIALOG_AUDIO_DOWNLOAD, new BgDownloadInfo(null, url), new BgDownloadTask.TaskResultListener() {
            @Override
            public void onSuccess(final String filePath, final BgDownloadInfo info) {
                HandlerBuilder.shareHandler(ThreadBiz.Tool).post("AudioPlayDelegate#onDownloadSuc", new Runnable() {
                    @Override
                    public void run() {
                        onDownloadSuccess(filePath, url, startTime, info, fromList);
                    }
                });
            }

            @Override
            public void onProgress2(int i) {

            }

            @Override
            public void onFailure(final String failScene, final String failMsg) {
                HandlerBuilder.shareHandler(ThreadBiz.Tool).post("AudioPlayDelegate#onDownloadFailed", new Runnable() {
                    @Override
                    public void run() {
                        // The pending entry stays with downloadSuccess false; its planned path is
                        // reported, and its size reads 0 if no file was written.
                        long cost = TimeStamp.getRealLocalTimeV2() - startTime;
                        reportAudioLoad(cost, false, newEntry.filePath, url, getFileSize(newEntry.filePath), false);
                        ConsumerUtil.acceptOnUiThread(callback, PlayCallback::onFailure);
                        PLog.i("AudioPlayDelegate", "onDownloadFailed, cost: %d, failScene: %s, failMsg: %s", cost, failScene, failMsg);
                    }
                });
            }
        }, fileName).start(4);
    }

    /**
     * Reads the stored map again instead of reusing the one from download start, so entries saved
     * by other calls meanwhile are kept, then stores this url as finished with the path the
     * downloader returned.
     */
    private void onDownloadSuccess(final String filePath, String url, long startTime, BgDownloadInfo info, boolean fromList) {
        HashMap<String, AudioCacheEntry> cache = AudioCacheStore.getInstance().getCache();
        AudioCacheEntry audioEntity = new AudioCacheEntry();
        audioEntity.filePath = filePath;
        audioEntity.lastUseTime = TimeStamp.getRealLocalTimeV2();
        audioEntity.downloadSuccess = true;
        NullSafeOps.safeHashMapPut(cache, url, audioEntity);
        AudioCacheStore.getInstance().saveCache(JsonUtil.toJson(cache), "download_end");
        long cost = TimeStamp.getRealLocalTimeV2() - startTime;
        PLog.i("AudioPlayDelegate", "onDownloadSuc: %s, md5: %s, url: %s, cost: %d", filePath, info.md5, info.url, cost);

        // Each finished list download retries playAllAudio, which plays only if this was the last
        // pending item.
        if (fromList) { // play list audio
            markDownloaded(url, filePath);
            playAllAudio();
        } else { // play single audio
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "", new Runnable() {
                @Override
                public void run() {
                    if (AbUtils.isAudioPlayOpt()) {
                        AudioManager2.getInstance().playByPath(PddActivityThread.getApplication(), filePath);
                    } else {
                        StationAudioPlayer.getInstance().playLocalPath(PddActivityThread.getApplication(), filePath);
                    }
                    ConsumerUtil.acceptIfNonNull(callback, PlayCallback::onSuccess);
                }
            });
        }
        reportAudioLoad(cost, true, filePath, url, getFileSize(filePath), false);
    }

    /**
     * File.length gives 0 for a missing file; a null path makes the File constructor throw, which
     * is logged and also gives 0.
     */
    private long getFileSize(String filePath) {
        try {
            File audioFile = new File(filePath);
            return audioFile.length();
        } catch (Exception e) {
            PLog.e("AudioPlayDelegate", Log.getStackTraceString(e));
        }
        return 0L;
    }

    /**
     * Returns the text after the last dot: a/b.mp3 gives mp3, a/b.mp3?x=1 gives mp3?x=1, and a url
     * with no dot comes back whole. A null url throws, is logged, and gives an empty string.
     */
    private String getFileExtension(String url) {
        try {
            String[] names = url.split("\\.");
            return names[names.length - 1];
        } catch (Exception e) {
            PLog.e("AudioPlayDelegate", Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * Numbers go in the event map, descriptive strings in the params, and the file path and url as
     * tags, all sent under one fixed report id.
     */
    private void reportAudioLoad(final long loadCost, final boolean success, final String filePath, final String url, final long dataLength, final boolean hitCache) {
        HashMap<String, Long> eventMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(eventMap, "load_cost", loadCost);
        NullSafeOps.safeHashMapPut(eventMap, "data_length", dataLength);

        HashMap<String, String> paramMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(paramMap, "play_event", success ? "load success" : "load failed");
        NullSafeOps.safeHashMapPut(paramMap, "hit_cache", String.valueOf(hitCache));
        NullSafeOps.safeHashMapPut(paramMap, "page_sn", pageSn);
        NullSafeOps.safeHashMapPut(paramMap, "play_scene", playScene);

        HashMap<String, String> tagMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(tagMap, "file_name", filePath);
        NullSafeOps.safeHashMapPut(tagMap, "url", url);

        PmmReportUtil.reportPmmAll(92199, paramMap, tagMap, eventMap, null);
    }

    /**
     * With the switch on, playback is refused at once and the callback gets onFailure on the UI
     * thread; otherwise the work runs on the Tool handler.
     */
    public void playAudioUrl(final String url) {
        if (AbTest.isTrue("ab_pro_play_audio_50900", false)) {
            PLog.e("AudioPlayDelegate", "pro play audio return");
            ConsumerUtil.acceptOnUiThread(callback, PlayCallback::onFailure);
            return;
        }
        HandlerBuilder.shareHandler(ThreadBiz.Tool).post("AudioPlayDelegate#playAudioUrl", new Runnable() {

            @Override
            public void run() {
                // 清除缓存
                clearExpiredCache();
                downloadAndPlayAudio(url, false);
            }

        });
    }

    public void playAudioList(final List<String> audios) {
        HandlerBuilder.shareHandler(ThreadBiz.Tool).post("AudioPlayDelegate#playAudioList",new Runnable() {

            @Override
            public void run() {
                // 清除缓存
                clearExpiredCache();
                // Each call replaces the previous list, so a download still pending from an
                // earlier list marks nothing here unless its url repeats.
                audioItems.clear();
                Iterator iterator = NullSafeOps.safeListIterator(audios);
                while (iterator.hasNext()) {
                    String url = (String) iterator.next();
                    if (!TextUtils.isEmpty(url)) {
                        AudioItem item = new AudioItem();
                        item.url = url;
                        item.source = url.contains("https://") ? "remote" : "local";
                        item.cached = NullSafeOps.safeStringEquals(item.source, "local");
                        audioItems.add(item);
                        if (!item.cached) {
                            // A cache hit marks the item before returning, so a list made only of
                            // local names or cached files plays at the final call below.
                            downloadAndPlayAudio(url, true);
                        }
                    }
                }
                playAllAudio();
            }

        });
    }

    /**
     * Drops every entry that is null, unfinished, or last used more than a week ago, deleting its
     * file on an IO task, then saves and returns the pruned map. E.g. an entry last used eight
     * days ago is removed; one used six days ago with downloadSuccess true is kept.
     */
    public HashMap<String, AudioCacheEntry> clearExpiredCache() {
        List<String> expireKeys = new ArrayList();
        HashMap<String, AudioCacheEntry> cache = AudioCacheStore.getInstance().getCache();
        for (Map.Entry<String, AudioCacheEntry> stringAudioCacheEntityEntry : cache.entrySet()) {
            final AudioCacheEntry audioEntity = stringAudioCacheEntityEntry.getValue();
            if (audioEntity == null) {
                expireKeys.add(stringAudioCacheEntityEntry.getKey());
                continue;
            }
            long gapTime = TimeStamp.getRealLocalTimeV2() - audioEntity.lastUseTime;
            //失效时间间隔 一周
            long expireGapTime = 1000 * 60 * 60 * 24 * 7;
            // The week is 604,800,000 ms, which still fits in int, so the int product does not
            // overflow; an entry survives only if it is within that gap and finished.
            if (gapTime <= expireGapTime && audioEntity.downloadSuccess) {
                continue;
            }
            expireKeys.add(stringAudioCacheEntityEntry.getKey());
            PLog.i("AudioPlayDelegate", "clearCache, data key: %s, audioEntity: %s, gapTime: %d", stringAudioCacheEntityEntry.getKey(), audioEntity.toString(), gapTime);
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "", new Runnable() {

                @Override
                public void run() {
                    try {
                        FileOperateUtil.deleteSingleFile(audioEntity.filePath);
                    } catch (Exception e) {
                        PLog.e("AudioPlayDelegate", Log.getStackTraceString(e));
                    }
                }

            });
        }

        // Keys are removed after the loop because removing from the map while iterating its
        // entrySet would throw ConcurrentModificationException.
        Iterator iterator = NullSafeOps.safeListIterator(expireKeys);
        while (iterator.hasNext()) {
            cache.remove((String) iterator.next());
        }

        AudioCacheStore.getInstance().saveCache(JsonUtil.toJson(cache), "clear_cache");
        return cache;
    }


    /**
     * One item of the current list: url is the string as given, localPath is set once a remote
     * file is ready, cached says whether it can play now, and source is remote or local.
     */
    public static class AudioItem {
        public String url;
        public String localPath;
        public boolean cached;
        public String source;
    }
}
