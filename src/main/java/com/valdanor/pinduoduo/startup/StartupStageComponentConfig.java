/*
 * Holds the settings for the startup stage component: the application, three timeouts in
 * milliseconds, whether this is the main process and whether home rendering is observed. Instances
 * are built through the nested Builder, which copies its fields into a fresh config in build().
 * Any value never given to the builder keeps the Java default, which is zero for the timeouts and
 * false for the flags.
 */
package com.valdanor.pinduoduo.startup;

import android.app.Application;

public class StartupStageComponentConfig {
    private Application application;
    private long startupCompleteTimeoutMillis;
    private long startupIdleTimeoutMillis;
    private long startupUserIdleTimeoutMillis;
    /**
     * Has no setter, so only Builder.build can write it after construction.
     */
    private boolean mainProcess;
    private boolean observeHomeRender;

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public long getStartupCompleteTimeoutMillis() {
        return startupCompleteTimeoutMillis;
    }

    public void setStartupCompleteTimeoutMillis(long startupCompleteTimeoutMillis) {
        this.startupCompleteTimeoutMillis = startupCompleteTimeoutMillis;
    }

    public long getStartupIdleTimeoutMillis() {
        return startupIdleTimeoutMillis;
    }

    public void setStartupIdleTimeoutMillis(long startupIdleTimeoutMillis) {
        this.startupIdleTimeoutMillis = startupIdleTimeoutMillis;
    }

    public long getStartupUserIdleTimeoutMillis() {
        return startupUserIdleTimeoutMillis;
    }

    public void setStartupUserIdleTimeoutMillis(long startupUserIdleTimeoutMillis) {
        this.startupUserIdleTimeoutMillis = startupUserIdleTimeoutMillis;
    }

    public boolean isObserveHomeRender() {
        return observeHomeRender;
    }

    public void setObserveHomeRender(boolean observeHomeRender) {
        this.observeHomeRender = observeHomeRender;
    }

    public boolean isMainProcess() {
        return mainProcess;
    }

    /**
     * Prints mainProcess under the label isMainProcess; every other label matches its field name.
     */
    @Override
    public String toString() {
        return "StartupStageComponentConfig{" +
                "application=" + application +
                ", isMainProcess=" + mainProcess +
                ", startupCompleteTimeoutMillis=" + startupCompleteTimeoutMillis +
                ", startupIdleTimeoutMillis=" + startupIdleTimeoutMillis +
                ", startupUserIdleTimeoutMillis=" + startupUserIdleTimeoutMillis +
                ", observeHomeRender=" + observeHomeRender +
                '}';
    }

    /**
     * The builder's field names are shorter than the config's; for example, completeTimeoutMillis
     * here becomes startupCompleteTimeoutMillis in the built config.
     */
    public static final class Builder {
        private Application application;
        private long completeTimeoutMillis;
        private long idleTimeoutMillis;
        private long userIdleTimeoutMillis;
        private boolean mainProcess;
        private boolean observeHomeRender;

        /**
         * Private, so newBuilder is the only way to get a builder.
         */
        private Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder application(Application application) {
            this.application = application;
            return this;
        }

        public Builder mainProcess(boolean mainProcess) {
            this.mainProcess = mainProcess;
            return this;
        }

        /**
         * No range check is done: zero or negative values are stored as given.
         */
        public Builder completeTimeoutMillis(long millis) {
            this.completeTimeoutMillis = millis;
            return this;
        }

        public Builder idleTimeoutMillis(long millis) {
            this.idleTimeoutMillis = millis;
            return this;
        }

        public Builder userIdleTimeoutMillis(long millis){
            this.userIdleTimeoutMillis = millis;
            return this;
        }

        public Builder observeHomeRender(boolean flag) {
            this.observeHomeRender = flag;
            return this;
        }

        /**
         * Each call returns a new config from the builder's current values, so one builder can
         * produce several configs; mainProcess is assigned directly because the config exposes no
         * setter for it.
         */
        public StartupStageComponentConfig build() {
            StartupStageComponentConfig config = new StartupStageComponentConfig();
            config.setApplication(this.application);
            config.setStartupCompleteTimeoutMillis(this.completeTimeoutMillis);
            config.setStartupIdleTimeoutMillis(this.idleTimeoutMillis);
            config.setStartupUserIdleTimeoutMillis(this.userIdleTimeoutMillis);
            config.setObserveHomeRender(this.observeHomeRender);
            config.mainProcess = this.mainProcess;
            return config;
        }
    }
}
