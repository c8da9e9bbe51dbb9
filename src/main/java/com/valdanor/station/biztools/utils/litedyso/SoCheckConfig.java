/*
 * Holds the dialog wording, the toast texts and the finish-on-failure switch for a library check,
 * built through the nested SoCheckConfigBuilder. Each setter returns the builder for chaining. The
 * constructor copies the builder's current values, so later builder changes do not affect a built
 * config. Fields left unset stay null, and finishOnFail stays false.
 */
package com.valdanor.station.biztools.utils.litedyso;

public class SoCheckConfig {
    public String title;
    public String message;
    public String confirmText;
    public String cancelText;
    public String readyToast;
    public String cancelToast;
    public String retryToast;
    /**
     * When true, both cancel and close of the retry dialog finish the activity.
     */
    public boolean finishOnFail;

    /**
     * There is no build() method: callers pass the builder here, and a null builder throws
     * NullPointerException.
     */
    public SoCheckConfig(SoCheckConfigBuilder builder) {
        this.title = builder.title;
        this.message = builder.message;
        this.confirmText = builder.confirmText;
        this.cancelText = builder.cancelText;
        this.readyToast = builder.readyToast;
        this.cancelToast = builder.cancelToast;
        this.retryToast = builder.retryToast;
        this.finishOnFail = builder.finishOnFail;
    }

    /**
     * Its fields are private, but the enclosing class may read them because both share one
     * top-level class.
     */
    public static class SoCheckConfigBuilder {
        private String title;
        private String message;
        private String confirmText;
        private String cancelText;
        private String readyToast;
        private String cancelToast;
        private String retryToast;
        private boolean finishOnFail;

        public SoCheckConfigBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SoCheckConfigBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public SoCheckConfigBuilder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public SoCheckConfigBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public SoCheckConfigBuilder setReadyToast(String readyToast) {
            this.readyToast = readyToast;
            return this;
        }

        public SoCheckConfigBuilder setCancelToast(String cancelToast) {
            this.cancelToast = cancelToast;
            return this;
        }

        public SoCheckConfigBuilder setRetryToast(String retryToast) {
            this.retryToast = retryToast;
            return this;
        }

        public SoCheckConfigBuilder setFinishOnFail(boolean finishOnFail) {
            this.finishOnFail = finishOnFail;
            return this;
        }
    }
}
