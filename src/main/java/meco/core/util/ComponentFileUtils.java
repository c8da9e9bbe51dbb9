/*
 * Prepares and builds the class loader for a component dex file and handles its native libraries.
 * createClassLoader makes sure the odex directory exists and is usable, falls back to another
 * directory when it is not, then builds a MecoDexClassLoader parented on the WebView class's
 * loader. Experiment switches read through ErrorReporter.getAbConfig decide the fallback kind,
 * whether a failed directory creation is reported, and whether parallel loading is registered. The
 * other helpers pass file work to DeviceInfoUtil and FileUtils and record library image ids
 * through the thread delegate.
 */
package meco.core.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.base.provider.MecoComponentProvider;
import com.android.meco.base.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import meco.core.InternalMeco;
import meco.core.MecoDexClassLoader;
import meco.core.component.MecoComponent;
import meco.core.component.MecoComponentConfig;
import meco.logger.MLog;
import meco.webkit.WebView;

public class ComponentFileUtils {
    private static final String TAG = "Meco.MecoDexUtils";

    public static ClassLoader createClassLoader(Context context, final String dexPath, final String odexPath,
                                                final String jniLibsPath) {
        // Both context and a non-empty dexPath are required; either missing throws
        // IllegalArgumentException.
        if (context == null || TextUtils.isEmpty(dexPath)) {
            throw new IllegalArgumentException("NULL args");
        }

        String optimizedDirectory = odexPath;
        File newOptimizedDirectory = new File(odexPath);
        // A failure to create the directory is logged, and reported when the experiment flag is
        // on, but it does not stop the method. The readability check below decides whether a
        // fallback is used.
        try {
            FileUtils.makeDirs(newOptimizedDirectory);
        } catch (IOException e) {
            MLog.e(TAG, "createClassLoader: make odex path failed", e);
            ConfigSource abConfig = ErrorReporter.getAbConfig();
            if (abConfig != null && Boolean.parseBoolean(abConfig.getExpValue("ab_throw_meco_create_classloader_failed", "false"))) {
                abConfig.reportHandledException(e);
            }
        }
        // With the experiment on, the fallback is the dex file's own parent directory. Otherwise
        // it is a sibling named with the current time, so /d/odex becomes /d/odex_<millis>. A
        // failure to create that sibling is only logged, and the sibling is used anyway.
        if (!newOptimizedDirectory.canRead() || !newOptimizedDirectory.canWrite()) {
            String useBackup = odexPath;
            ConfigSource abConfig = ErrorReporter.getAbConfig();
            if (abConfig != null && Boolean.parseBoolean(abConfig.getExpValue("ab_odex_use_dex_path", "false"))) {
                useBackup = new File(dexPath).getParent();
                MLog.w(TAG, "createClassLoader: optimizedDirectory %s not readable/writeable, use dexParentPath %s",
                        odexPath, useBackup);
            } else {
                useBackup = odexPath + "_" + System.currentTimeMillis();

                try {
                    FileUtils.makeDirs(new File(useBackup));
                } catch (IOException e) {
                    MLog.e(TAG, "createClassLoader: create temp odex path failed", e);
                }

                MLog.w(TAG, "createClassLoader: optimizedDirectory %s not readable/writeable, use temp dir %s",
                        odexPath, useBackup);
            }

            optimizedDirectory = useBackup;
        }

        File dexFile = new File(dexPath);
        // From API 34 the platform refuses to load a writable dynamically loaded dex file, so a
        // writable file is made read-only first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && dexFile.canWrite()) {
            dexFile.setReadOnly();
        }

        MLog.d(TAG, "createClassLoader: dexPath %s, odexPath %s, jniLibsPath %s", dexPath,
                optimizedDirectory, jniLibsPath);

        ConfigSource abConfig = ErrorReporter.getAbConfig();
        // The flag string is parsed with Boolean.parseBoolean, so any value other than "true"
        // (case ignored) leaves parallel registration off.
        if (abConfig != null && Boolean.parseBoolean(abConfig.getExpValue("ab_meco_enable_paralle_classloader", "false"))) {
            MecoDexClassLoader.registerParallel();
        }
        return new MecoDexClassLoader(dexPath, optimizedDirectory, jniLibsPath,
                WebView.class.getClassLoader());
    }

    public static void copySoLibs(String dexPath, final String nativeJniLibs) {
        DeviceInfoUtil.copySoLib(dexPath, nativeJniLibs);
    }

    /**
     * Links link to target (paths as strings); false when the link can't be made.
     */
    public static boolean createSymlink(String target, String link) {
        return FileUtils.createSymlink(new File(target), new File(link));
    }

    /**
     * For each configured library with a non-empty name and image id, records that pair against
     * the component's JNI library path. A null component or provider, or an empty list, does
     * nothing; imageTask is only null-checked.
     */
    public static void registerJniLibs(MecoComponent component, MecoComponentProvider imageTask) {
        if (component == null || imageTask == null) {
            return;
        }
        List<MecoComponentConfig.JniLibBean> jniLibBeans = component.getConfig().getJniLib();
        if (jniLibBeans != null && jniLibBeans.size() > 0) {
            for (MecoComponentConfig.JniLibBean jniLibBean : jniLibBeans) {
                if (!TextUtils.isEmpty(jniLibBean.getLibName())
                        && !TextUtils.isEmpty(jniLibBean.getImageUuid())) {
                    InternalMeco.getInstance().getDelegate().getThreadDelegate()
                            .recordSoUuid(component.getJniLibsPath(), jniLibBean.getLibName(),
                                    jniLibBean.getImageUuid());
                }
            }
        }
    }

}
