/*
 * Derives on-disk file names from a URL or a caller-supplied id, hashes files to lowercase hex
 * MD5, and resolves and creates a per-process default save directory under the app's files dir. It
 * also copies a file and checks the copy by MD5 or length, and maps download status to integer
 * codes. generateFileName takes the extension from getNameFromUrl or matchFileName, depending on a
 * remote switch, and ensureDefaultDirectory depends on getDefaultSavePath, which caches its first
 * non-empty result in a static field. IrisExecutor wraps a sub-executor so that submitted work
 * runs under the network thread category.
 */
package com.valdanor.basiccomponent.iris;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.Util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.iris.download.FileNameMode;
import com.valdanor.basiccomponent.iris.listener.IrisDownloadListener;
import com.valdanor.basiccomponent.iris.listener.IrisListenerBunch;
import com.valdanor.basiccomponent.iris.listener.ListenerBinder;
import com.valdanor.basiccomponent.iris.listener.TaskListener;
import com.valdanor.basiccomponent.iris.storage.IrisInfo;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.threadpool.PddExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

public class IrisUtils {
    /**
     * One shared Gson instance, handed out by getGson instead of building a new one per call.
     */
    private static final Gson GSON = new Gson();

    private static final Pattern FILE_NAME_PATTERN =
            Pattern.compile(".*(?:\\\\|/)([^\\\\|/|?]*)\\??");

    public static Gson getGson() {
        return GSON;
    }

    /**
     * Returns "main" when the process name equals the package name, otherwise strips the
     * "package:" prefix and lowercases the rest; with package "com.example" and process
     * "com.example:Push" the result is "push", and a failed process lookup gives "".
     */
    public static String getProcessSuffix(Context context) {
        String currentProcessName = getCurrentProcessName(context);
        String packageName = NullSafeOps.safeGetPackageName(context);

        if (TextUtils.equals(packageName, currentProcessName)) {
            return "main";
        }

        return (currentProcessName.replace(packageName + ":", "")).toLowerCase();
    }

    /**
     * The base name is the custom id only in CUSTOM_TASK_ID_MD5 mode with a non-empty id, the
     * URL's MD5 in URLMD5 mode, and otherwise a hyphen-free random UUID, so CUSTOM_TASK_ID_MD5
     * with an empty id also gets a UUID.
     */
    public static String generateFileName(String downloadUrl, FileNameMode taskIdType, String customDownloadTaskId) {
        String fileName;
        String md5Name;
        if (FileNameMode.CUSTOM_TASK_ID_MD5 == taskIdType && !TextUtils.isEmpty(customDownloadTaskId)) {
            md5Name = customDownloadTaskId;
            Util.i("Iris.Utils", "downloadUrl:" + downloadUrl + " use customDownloadTaskId md5 :" + md5Name);
        } else if (FileNameMode.URLMD5 == taskIdType) {
            md5Name = Util.md5(downloadUrl);
            Util.i("Iris.Utils", "downloadUrl:" + downloadUrl + " use Url md5 :" + md5Name);
        } else {
            md5Name = UUID.randomUUID().toString().replaceAll("-", "");
        }
        // With this switch on (default off), the extension is the last dot-separated piece of the
        // URL path's final segment, so ".../a.tar.gz" yields "gz" and a name like "<md5>.gz"; a
        // piece containing the file separator is dropped.
        if (AbTest.instance().isFlowControl("ab_iris_filename_from_url_6390", false)) {
            String originNameByUrl = getNameFromUrl(downloadUrl);
            if (originNameByUrl != null && originNameByUrl.contains(".")) {
                String[] fileNameAndTail = NullSafeOps.safeStringSplit(originNameByUrl, "\\.");
                if (fileNameAndTail.length >= 2) {
                    String fileTail = fileNameAndTail[fileNameAndTail.length - 1];
                    if (!fileTail.contains(File.separator)) {
                        fileName = fileTail;
                    } else {
                        fileName = "";
                    }
                } else {
                    fileName = "";
                }
            } else {
                fileName = "";
            }
        } else {
            // In this branch the extension is kept only when the matched name contains a dot
            // and splits into exactly two parts; otherwise the name has no extension.
            String originFileName = matchFileName(downloadUrl);
            if (originFileName != null && originFileName.contains(".")) {
                String[] fileNameAndTail = NullSafeOps.safeStringSplit(originFileName, "\\.");
                // For "a.tar.gz" the split gives three parts, so this branch adds no extension,
                // while the URL-path branch above would add "gz".
                if (fileNameAndTail.length == 2) {
                    fileName = fileNameAndTail[1];
                } else {
                    fileName = "";
                }
            } else {
                fileName = "";
            }
        }
        // The dot is added only when an extension was found, so a URL without one gives the bare
        // base name.
        return TextUtils.isEmpty(fileName) ? md5Name : md5Name + "." + fileName;
    }

    /**
     * OkHttp's HttpUrl.get throws for URLs it cannot parse, and that is caught here and turned
     * into null. For "/dir/a.png" the split is ["", "dir", "a.png"], giving "a.png", and a
     * trailing slash as in "/dir/" gives "dir" because split drops trailing empty strings.
     */
    public static String getNameFromUrl(String url) {
        try {
            String path = HttpUrl.get(url).uri().getPath();
            if (!TextUtils.isEmpty(path)) {
                String[] pathParts = path.split("/");
                if (pathParts.length > 1) {
                    return pathParts[pathParts.length - 1];
                }
            }
        } catch (Exception e) {
            Util.w("Iris.Utils", "getNameFromUrl error, url:" + url + " e:" + NullSafeOps.safeExceptionMessage(e));
        }
        return null;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns "" for a null, missing or empty file and for any read or digest failure; otherwise
     * it feeds the file to MD5 in 1024-byte chunks and hex-encodes the digest.
     */
    public static String getFileMd5(File file) {
        if (file == null || !NullSafeOps.safeFileExists(file) || file.length() == 0) {
            Util.i("Iris.Utils", "file is null or not exists or file length === 0. return empty stream.");
            return "";
        }
        String value = "";
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int numRead = 0;

            // The loop stops once read returns -1, and the numRead > 0 check keeps that last -1
            // out of the digest.
            while (numRead != -1) {
                numRead = in.read(buffer);
                if (numRead > 0) {
                    md5.update(buffer, 0, numRead);
                }
            }
            byte[] md5Bytes = md5.digest();

            value = toHexString(md5Bytes);
        } catch (Exception e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Util.e("Iris.Utils", "file to md5 failed", e);
                }
            }
        }

        return value;
    }


    /**
     * Maps download status to codes: running 2, paused (idle with a breakpoint) 4, completed 8, and any other status 1.
     */
    public static int mapStatusCode(DownloadTask task) {
        StatusUtil.Status status = StatusUtil.getStatus(task);
        int downloadStatus;

        switch (status) {
            case RUNNING:
                downloadStatus = 2;
                break;
            case IDLE:
                downloadStatus = 4;
                break;
            case COMPLETED:
                downloadStatus = 8;
                break;
            default:
                downloadStatus = 1;
        }
        return downloadStatus;
    }

    /**
     * Cached result of getDefaultSavePath; empty means it is not resolved yet.
     */
    private static volatile String defaultSavePath = "";

    /**
     * Synchronized so that the path is built once. If there is no context or no files dir, it
     * returns "" and tries again on the next call. In the main process the path is
     * "<filesDir>/iris"; in a process with suffix "push" it is "<filesDir>/iris/push".
     */
    public static synchronized String getDefaultSavePath() {
        if (!TextUtils.isEmpty(defaultSavePath)) {
            return defaultSavePath;
        }
        Context context = DownloadManager.getContext();
        if (context != null) {
            File filesDirectory = NullSafeOps.safeGetFilesDir(context);
            if (filesDirectory != null) {
                String filesDir = filesDirectory.getAbsolutePath() + File.separator + "iris";
                String processName = getProcessSuffix(context);
                if (!TextUtils.isEmpty(processName) && !TextUtils.equals("main", processName)) {
                    filesDir = filesDir + File.separator + processName;
                }
                Util.i("Iris.Utils", "iris default save path:" + filesDir);
                defaultSavePath = filesDir;
            } else {
                Util.i("Iris.Utils", "getFilesDir return null.");
            }
        }
        return defaultSavePath;
    }

    public static synchronized void ensureDefaultDirectory() {
        File defaultDir = new File(getDefaultSavePath());
        // A regular file at the directory path is deleted first, because mkdirs cannot create a
        // directory while a file sits at that path.
        if (NullSafeOps.safeFileExists(defaultDir) && !defaultDir.isDirectory()) {
            Util.i("Iris.Utils", "delete illegal file:" + SensitiveApiGuard.deleteFile(defaultDir));
            IrisLogger.d(10, "Default filepath is File.");
        }

        if (!NullSafeOps.safeFileExists(defaultDir)) {
            Util.i("Iris.Utils", "create default directory:" + defaultDir.mkdirs());
        }
    }

    /**
     * 拷贝文件
     *
     * @param oldPath 源文件
     * @param newPath 目标文件
     */
    public static Pair<Boolean, String> copyFile(String biz, String oldPath, String newPath, String oldMd5) {
        // The result pair holds a success flag and a message that describes the outcome.
        boolean copySuc = false;
        String msg = "";
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            File newFile = new File(newPath);
            File oldFile = new File(oldPath);

            // An existing target is removed and reported with event "file_overwrite" and the
            // business tag, because createNewFile below copies only into a file it has just
            // created.
            if (newFile.exists() && SensitiveApiGuard.deleteFile(newFile)) {
                Util.i("Iris.Utils", "delete old targetFile file:" + newFile.toString());
                Map<String, String> tags = new HashMap<>();
                tags.put("event", "file_overwrite");
                tags.put("business", biz);
                ITracker.PMMReport().report(new CustomReport.CustomReportBuilder()
                        .setReportId(10310L)
                        .setTags(tags)
                        .build());
            }

            File parentFile = newFile.getParentFile();
            // mkdirs returns true only when it created directories, so the log line appears only
            // in that case.
            if (parentFile != null && parentFile.mkdirs()) {
                Util.i("Iris.Utils", "make new directory:" + parentFile.getAbsolutePath());
            }

            //如果文件不存在，创建文件
            if (newFile.createNewFile()) {
                inputChannel = new FileInputStream(oldFile).getChannel();
                outputChannel = new FileOutputStream(newFile).getChannel();
                // Copies the whole source, from position 0 up to its current size, into the new
                // file.
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            }

            // With no expected MD5, the copy counts as good when the target exists and matches the
            // source length; otherwise the target's MD5 must equal oldMd5.
            if (TextUtils.isEmpty(oldMd5)) {
                if (newFile.exists() && newFile.length() == oldFile.length()) {
                    copySuc = true;
                    msg = "copy success";
                } else {
                    copySuc = false;
                    msg = "file length not correct. origin:" + oldFile.length() + " target:" + newFile.length();
                }
            } else {
                String newMd5 = getFileMd5(newFile);
                if (TextUtils.equals(oldMd5, newMd5)) {
                    copySuc = true;
                    msg = "copy success";
                } else {
                    copySuc = false;
                    msg = "copy failed, md5 not equals, old Md5:" + oldMd5 + " new Md5:" + newMd5;
                }
            }
        } catch (Exception e) {
            copySuc = false;
            msg = "error occur while copy e:" + e.getMessage();
            if (!TextUtils.isEmpty(newPath)) {
                File re_file = new File(newPath);

                if (re_file.exists() && SensitiveApiGuard.deleteFile(re_file)) {
                    Util.i("Iris.Utils", "copy deleted failed file:" + newPath);
                }
            }
        } finally {
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException e) {
                Util.i("Iris.Utils", "close file stream error, e:" + e.getMessage());
            }
        }
        Util.i("Iris.Utils", "copy result: " + msg);

        return new Pair<>(copySuc, msg);
    }

    public static String getHost(String downloadUrl) {
        String host = "";
        try {
            Uri uriExtra = Uri.parse(downloadUrl);

            if (uriExtra == null) {
                Util.w("Iris.Utils", "url:" + downloadUrl + " parse null");
                return host;
            }
            host = uriExtra.getHost();
            if (host == null) {
                host = "";
            }
        } catch (Exception e) {
            Util.w("Iris.Utils", "url:" + downloadUrl + " parse error:" + e);
        }
        return host;
    }

    /**
     * Entries with a null key are skipped. The values of each remaining key are joined with "|",
     * so ["a", "b"] becomes "a|b" and an empty list becomes "".
     */
    public static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        HashMap<String, String> flattenedHeaders = new HashMap<>();
        for (Map.Entry<String, List<String>> stringListEntry : headers.entrySet()) {
            if (stringListEntry.getKey() != null) {
                StringBuilder flatVal = new StringBuilder();
                Iterator<String> iterator = NullSafeOps.safeListIterator(stringListEntry.getValue());
                if (iterator.hasNext()) {
                    flatVal.append(iterator.next());
                }
                while (iterator.hasNext()) {
                    flatVal.append("|");
                    flatVal.append(iterator.next());
                }
                NullSafeOps.safeHashMapPut(flattenedHeaders, stringListEntry.getKey(), flatVal.toString());
            }
        }
        return flattenedHeaders;
    }

    /**
     * Remote switch that is on by default.
     */
    public static boolean isTopOfQueueEnabled() {
        return AbTest.instance().isFlowControl("ab_iris_top_of_queue_5700", true);
    }

    /**
     * Creates a new listener bound to the given task record.
     */
    public static TaskListener createTaskHandler(IrisInfo task) {
        return new IrisDownloadListener(task);
    }

    /**
     * Creates a new listener group for the given listener id.
     */
    public static ListenerBinder createRetryHandler(int listenerId) {
        return new IrisListenerBunch(listenerId);
    }

    /**
     * Finds the running process whose pid matches this one; it returns "" when no entry matches or
     * the lookup throws, for example on a null process list.
     */
    private static String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    Util.i("Iris.Utils", "ProcessId:" + appProcess.processName);
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
            Util.i("Iris.Utils", "getCurrentProcessName: " + NullSafeOps.safeExceptionMessage(e));
        }
        return "";
    }

    /**
     * Returns group 1 of the first match of FILE_NAME_PATTERN, or null when nothing matches.
     */
    private static String matchFileName(String url) {
        Matcher matcher = FILE_NAME_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Adding 256 always yields three hex digits, so dropping the first keeps a zero-padded
            // pair: byte 0x0A gives "10a" and then "0a", and byte -1 gives "1ff" and then "ff".
            String hex = Integer.toString((b & 0xFF) + 256, 16);
            sb.append(SafeOperations.safeSubstring(hex, 1));
        }
        return sb.toString().toLowerCase(Locale.getDefault());
    }

    /**
     * Gets the sub-executor once in the constructor; execute does not return a handle, while
     * submit returns a Future, and both pass taskId along with the network category.
     */
    public static class IrisExecutor {
        private final PddExecutor executor;

        public IrisExecutor(SubThreadBiz subThreadBiz) {
            this.executor = ThreadPool.getInstance().obtainSubExecutor(subThreadBiz);
        }

        public void execute(String taskId, Runnable runnable) {
            executor.execute(ThreadBiz.Network, taskId, runnable);
        }

        public Future<?> submit(String taskId, Runnable runnable) {
            return executor.submit(ThreadBiz.Network, taskId, runnable);
        }
    }

}
