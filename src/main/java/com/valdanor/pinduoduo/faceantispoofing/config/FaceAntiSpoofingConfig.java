/*
 * Detection settings produced by a nested Builder: a timeout, a business name, an output size and
 * two listener callbacks. savePath is the only field that can change after construction. The
 * builder supplies defaults of 10000 for the timeout, the name wallet and a size of 720 by 1280.
 * build refuses to create a config unless both listeners have been set, so a finished config
 * always holds non-null callbacks.
 */
package com.valdanor.pinduoduo.faceantispoofing.config;

import com.valdanor.pinduoduo.faceantispoofing.listener.ActionListener;
import com.valdanor.pinduoduo.faceantispoofing.listener.ResultListener;

/**
 * FaceAntiSpoofing config
 */
public class FaceAntiSpoofingConfig {

    //检测超时时间
    private final long timeout;

    /**
     * The builder never fills this field, so it stays null until setSavePath is called.
     */
    private String savePath;

    private final String bizName;

    private final ResultListener baseCallback;

    private final ActionListener statusCallback;

    private final int width;

    private final int height;

    /**
     * Copies every builder field except savePath, so later calls on the same builder do not change
     * this config.
     */
    private FaceAntiSpoofingConfig(Builder builder){
        timeout = builder.timeout;
        baseCallback = builder.baseCallback;
        bizName = builder.bizName;
        statusCallback = builder.statusCallback;
        width = builder.width;
        height = builder.height;
    }
    
    public static Builder newBuilder(){
        return new Builder();
    }

    public long getTimeout() {
        return timeout;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getBizName() {
        return bizName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ResultListener getBaseCallback() {
        return baseCallback;
    }

    public ActionListener getStatusCallback() {
        return statusCallback;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public static class  Builder {

        /**
         * 1000 * 10L is computed as a long, giving a default of 10000.
         */
        private long timeout = 1000 * 10L;

        private String bizName = "wallet";

        private ResultListener baseCallback;

        private ActionListener statusCallback;

        private int width = 720;

        private int height = 1280;

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setBizName(String bizName){
            this.bizName = bizName;
            return this;
        }


        public Builder setBaseCallback(ResultListener faceAntiSpoofingBaseCallback) {
            this.baseCallback = faceAntiSpoofingBaseCallback;
            return this;
        }

        public Builder setStatusCallback(ActionListener faceDetectStatusCallback) {
            this.statusCallback = faceDetectStatusCallback;
            return this;
        }

        /**
         * Sets both dimensions together, replacing the 720 by 1280 default.
         */
        public Builder setSize(int width, int height){
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * The status listener is checked first, so when both listeners are missing the message
         * names the status callback.
         */
        public FaceAntiSpoofingConfig build(){
            if(statusCallback == null){
                throw new IllegalArgumentException("faceDetectStatusCallback can not be null!");
            }
            if(baseCallback == null){
                throw new IllegalArgumentException("faceAntiSpoofingBaseCallback can not be null!");
            }
            return new FaceAntiSpoofingConfig(this);
        }
    }
}
