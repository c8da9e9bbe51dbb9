/*
 * Looks up system property values by key, and each instance picks its backend once, by API level.
 * Below API 26 it parses build.prop under the system root directory; from API 26 on it asks the
 * system properties directly. The file backend fills a static cache with a fixed list of ROM
 * version keys when an instance is constructed, and all instances share that cache. Any other key
 * is read from that instance's parsed copy of the file. Each instance parses the file at most
 * once.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.os.Build;
import android.os.Environment;
import android.os.PddSystemProperties;
import android.text.TextUtils;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyReader {
    // Below API 26 properties are read from build.prop, newer versions query system properties directly.
    private final PropertySource reader = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? new BuildPropFileReader() : new SystemPropertyReader());

    private PropertyReader() {
    }

    public static PropertyReader create() {
        return new PropertyReader();
    }

    public String getProperty(String key) {
        return this.reader.getProperty(key);
    }

    private static class SystemPropertyReader implements PropertySource {
        @Override
        public String getProperty(String key) {
            return PddSystemProperties.get(key);
        }
    }

    private static class BuildPropFileReader implements PropertySource {
        private Properties buildProps;

        /**
         * Parses build.prop on first use and stores the result even when opening or loading fails
         * (the error is only logged), so a failed read leaves an empty or partial Properties and
         * is not retried.
         */
        private Properties getProperties() {
            Properties properties = this.buildProps;
            if (properties == null) {
                properties = new Properties();
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
                    properties.load(fileInputStream);
                } catch (Exception e) {
                    Logger.e("getProperties", e);
                } finally {
                    IoUtils.closeQuietly(fileInputStream);
                }
                this.buildProps = properties;
            }
            return properties;
        }

        private BuildPropFileReader() {
            initCache();
        }

        /**
         * Static, so every file reader shares it. It holds only keys from the fixed list that had
         * a non-null value.
         */
        private static volatile Map<String, String> propCache = new ConcurrentHashMap();

        /**
         * The first isEmpty check avoids locking once the cache is filled. The second check, under
         * the class lock, stops two threads from loading it at once. If no listed key has a value,
         * the cache stays empty and each new reader loads again.
         */
        private void initCache() {
            if (propCache.isEmpty()) {
                synchronized (BuildPropFileReader.class) {
                    if (propCache.isEmpty()) {
                        loadBuildProps();
                    }
                }
            }
        }

        private void loadBuildProps() {
            Properties properties = getProperties();
            Iterator safeListIterator = NullSafeOps.safeListIterator(Arrays.asList(new String[]{"ro.miui.ui.version.name",
                    "ro.build.version.emui", "ro.build.version.opporom", "ro.build.version.oplusrom",
                    "ro.smartisan.version", "ro.vivo.os.version", "ro.miui.ui.version.code", "ro.miui.internal.storage",
                    "ro.build.version.incremental"}));
            while (safeListIterator.hasNext()) {
                String key = (String) safeListIterator.next();
                String property = properties.getProperty(key);
                // Only the EMUI key falls back to a live system property lookup when build.prop
                // lacks it.
                if (TextUtils.equals("ro.build.version.emui", key) && property == null) {
                    property = PddSystemProperties.get(key, null);
                }
                // Null values are skipped because ConcurrentHashMap rejects them.
                if (property != null) {
                    NullSafeOps.safeMapPut(propCache, key, property);
                }
            }
        }

        private String getCached(String key) {
            return NullSafeOps.safeMapGet(propCache, key);
        }

        @Override
        public String getProperty(String key) {
            // The cache is checked first. On a miss, getProperties parses build.prop for this
            // instance, which happens when another instance filled the cache and this one skipped
            // loading.
            String cached = getCached(key);
            return cached == null ? getProperties().getProperty(key) : cached;
        }
    }
}
