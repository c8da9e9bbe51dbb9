/*
 * Entry point that passes the host application and its bridges to the AlmightyPuppetImpl held by
 * AlmightyEnv and asks it to start. setup stores the dependencies and runs the puppet's one-time
 * init. isReady starts the facade on demand. Both resolve the puppet through
 * AlmightyPuppetImpl.getInstance() on each call instead of keeping a reference.
 */
package com.valdanor.almighty.bootstrap;

import android.app.Application;

import com.valdanor.almighty.report2.ReportBridge;
import com.valdanor.almighty.bootstrap.puppet.AlmightyPuppetImpl;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.FileSystemBridge;
import com.valdanor.almighty.util.LazyHolder;

public class AlmightyBootstrap {

    private AlmightyBootstrap() {

    }

    public static AlmightyBootstrap getInstance() {
        return holder.get();
    }

    private static LazyHolder<AlmightyBootstrap> holder = new LazyHolder<AlmightyBootstrap>() {
        protected AlmightyBootstrap newBootstrap() {
            return new AlmightyBootstrap();
        }

        @Override
        protected AlmightyBootstrap create() {
            return newBootstrap();
        }
    };

    /**
     * Returns true when init succeeds or has already run, and false when it fails, for example
     * when the package name cannot be read. The puppet's setup is repeated on every call, even
     * after a successful init.
     */
    public boolean setup(
            Application application,
            FileSystemBridge fileConfig,
            ReportBridge reporter,
            AlmightyConfigSystem configSystem,
            AlmightyFileSystem fileSystem) {
        AlmightyPuppetImpl puppet = AlmightyPuppetImpl.getInstance();
        puppet.setup(application, fileConfig, reporter, configSystem, fileSystem);
        return puppet.init();
    }

    public boolean isReady() {
        return AlmightyPuppetImpl.getInstance().isReady();
    }
}
