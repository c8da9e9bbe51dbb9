/*
 * Performs one-time native initialization. It starts the environment and obtains the client. It
 * then prepares an OpenCL program-binary cache directory and passes the client's config system,
 * file system and reporter, plus storage, image encoder and crash-info class objects, to the
 * native onInit. The injected flag records success, so later calls return at once when it is true.
 * A failed attempt leaves it false, and the next call tries again.
 */
package com.valdanor.almighty.ai;

import com.valdanor.almighty.ai.init.AlmightyCrashInfo;
import com.valdanor.almighty.ai.init.AlmightyCvEncoder;
import com.valdanor.almighty.ai.init.AlmightyStorage;
import com.valdanor.almighty.ai.listener.AlmightyControlListenerJni;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.core.AlmightyEnv;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.path.PathProvider;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.util.AlmightyFileUtil;
import com.valdanor.core.log.Logger;

import java.io.File;

public class AlmightyJniInjector {
    private static final String TAG = "Almighty.AlmightyJniInjector";
    /**
     * Written only inside the synchronized block; once true it short-circuits every later call
     * before the lock is taken.
     */
    private static boolean injected = false;

    public static boolean inject() {
        if (injected) {
            return true;
        }
        // Checked again under the class lock so that two threads passing the first check do not
        // both run onInit.
        synchronized (AlmightyJniInjector.class) {
            if (injected) {
                return true;
            }
            AlmightyEnv.setup();
            AlmightyEnv.start();
            AlmightyClient almighty = AlmightyFacade.getAlmightyClient();
            if (almighty == null) {
                Logger.w(TAG, "almighty is null");
                return false;
            }
            // The cache path is the provider directory with "opencl_program_binaries" and a
            // separator appended; if the directory can't be created, native init still runs with a
            // null path.
            String clCacheDir = PathProvider.getDirPath() + "opencl_program_binaries" + File.separator;
            if (!AlmightyFileUtil.ensureDirectory(clCacheDir)) {
                Logger.w(TAG, "create cl cache dir failed!");
                clCacheDir = null;
            }
            try {
                // A throwable from onInit, such as a link error, is logged and leaves injected
                // false; one from AlmightyControlListenerJni.init comes after injected is
                // assigned, so the result still reflects onInit.
                injected = onInit(almighty.getConfigSystem(), almighty.getFileSystem(), almighty.getReporter(),
                    new AlmightyStorage(), new AlmightyCvEncoder(), AlmightyCrashInfo.class, clCacheDir);
                AlmightyControlListenerJni.init();
                Logger.i(TAG, "inject %b", injected);
            } catch (Throwable t) {
                Logger.w(TAG, "inject", t);
            }
            return injected;
        }
    }

    /**
     * The crash-info class object is passed rather than an instance, which gives native code
     * access to the static getLastCrashInfo.
     */
    private static native boolean onInit(
        AlmightyConfigSystem configSystem,
        AlmightyFileSystem fileSystem,
        AlmightyReporter reporter,
        AlmightyStorage storage,
        AlmightyCvEncoder cvEncoder,
        Class<AlmightyCrashInfo> crashInfoGetter,
        String clCacheDir);
}
