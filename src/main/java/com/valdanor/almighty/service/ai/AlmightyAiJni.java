/*
 * Declares the contract for one AI model on top of AlmightyAiBase: it is set up from an
 * InitConfig, fed an AiInput by run, then read through getOutput, getOutputNames or getData, can
 * have data replaced with setData, receives a run time through onRunCompleted, and releases its
 * resources in destroy. InitConfig carries the setup values fixed at construction. ModelStats
 * holds per-entry timing and count arrays that resize keeps at one common length.
 */
package com.valdanor.almighty.service.ai;

import com.valdanor.almighty.bean.AlmightyResponse;
import com.valdanor.almighty.bean.AlmightyStatus;
import com.valdanor.almighty.service.ai.config.AiMode;
import com.valdanor.almighty.service.ai.config.AiModelConfig;
import com.valdanor.almighty.service.ai.data.AiData;
import com.valdanor.almighty.service.ai.input.AiInput;

public interface AlmightyAiJni extends AlmightyAiBase {

    /**
     * 模型初始化配置
     */
     class InitConfig {
        //模型名称
        String modelName;
        //模型路径
        String modelPath;
        //输入层名称
        String inputName;
        //输出层名称
        String outputName;
        //线程数
        int threadCount;
        //Cache目录
        String cacheDir;
        //任务超时时间
        int timeoutMs;
        //任务标识
        String tag;
        //模型基础配置
        AiModelConfig modelConfig;
        //模型版本
        String version;
        //模型模式
        AiMode mode;
        //AI模型令牌
        String token;

        /**
         * Stores each of the twelve arguments as given, with no null or range checks, so a null
         * token or a threadCount of 0 is kept and handed back unchanged by the getters.
         */
        public InitConfig(String modelName, String modelPath, String inputName, String outputName, int threadCount, String cacheDir, int timeoutMs, String tag, AiModelConfig modelConfig, String version, AiMode mode, String token) {
            this.modelName = modelName;
            this.modelPath = modelPath;
            this.inputName = inputName;
            this.outputName = outputName;
            this.threadCount = threadCount;
            this.cacheDir = cacheDir;
            this.timeoutMs = timeoutMs;
            this.tag = tag;
            this.modelConfig = modelConfig;
            this.version = version;
            this.mode = mode;
            this.token = token;
        }

        public String getModelName() {
            return modelName;
        }

        public String getModelPath() {
            return modelPath;
        }

        public String getInputName() {
            return inputName;
        }

        public String getOutputName() {
            return outputName;
        }

        public int getThreadCount() {
            return threadCount;
        }

        public String getCacheDir() {
            return cacheDir;
        }

        public int getTimeoutMs() {
            return timeoutMs;
        }

        public String getTag() {
            return tag;
        }

        public AiModelConfig getModelConfig() {
            return modelConfig;
        }

        public String getVersion() {
            return version;
        }

        public AiMode getMode() {
            return mode;
        }

        public String getToken() {
            return token;
        }
    }

     /**
      * All five public arrays are allocated together by resize, so index i addresses one row
      * across them; because the fields are public, a caller that reassigns a single array must
      * keep the lengths equal itself.
      */
     class ModelStats {
        public String[] modelIds;
        public float[] avgTimes;
        public float[] threadAvgTimes;
        public int[] counts;
        public int[] timeoutCounts;

        /**
         * Starts with zero-length arrays rather than null, so loops over the fields run zero
         * times.
         */
        public ModelStats() {
            this(0);
        }

        public ModelStats(int length) {
            resize(length);
        }

        /**
         * Replaces every array with a new one, so earlier contents are dropped, not copied: after
         * resize(3) the counts read 0,0,0 and modelIds null,null,null. A negative length throws
         * NegativeArraySizeException.
         */
        public void resize(int length) {
            this.modelIds = new String[length];
            this.avgTimes = new float[length];
            this.threadAvgTimes = new float[length];
            this.counts = new int[length];
            this.timeoutCounts = new int[length];
        }
    }

    //init
    AlmightyStatus init(AlmightyAiJni.InitConfig initConfig);

    //run
    AlmightyStatus run(AiInput input);
    //get output data
    Object getOutput(String name, int[] shape, int[] dimTypes);

    String[] getOutputNames();

    //get data
    AlmightyResponse<AiData> getData(String name);
    //set data
    AlmightyStatus setData(String name, AiData data);

    void onRunCompleted(double time);
    //destroy resources
    void destroy();
}
