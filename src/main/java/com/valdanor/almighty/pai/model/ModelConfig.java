/*
 * Describes one model: its business id, two integer type codes, version, update timestamp, the
 * process it runs in, a lite flag, input and output layer configs, four converter arrays placed
 * before and after the input and the output, an extra parameter string, and per-path md5 and
 * length maps. It is a mutable bean with logic only in its accessors and toString. Arrays and maps
 * are stored and returned by reference, and none is copied or checked for null.
 */
package com.valdanor.almighty.pai.model;

import com.valdanor.almighty.service.ai.config.AiConverterConfig;
import com.valdanor.almighty.service.ai.config.AiLayerConfig;

import java.util.Arrays;
import java.util.Map;

/**
 * 模型文件配置
 */
public class ModelConfig {

    /**
     * These match the values documented for runProcess, and 0 is also the int default, so an unset
     * runProcess means the current process.
     */
    public static final int PROCESS_CURRENT = 0;
    public static final int PROCESS_FRAMEWORK = 1;

    /**
     * 业务自定义模型id，用于区分不同的模型。
     */
    private String id;

    /**
     * type and modelType are independent int fields and are not checked against each other here.
     */
    private int type;

    private int modelType;

    /**
     * 模型版本
     */
    private int version;

    /**
     * 模型更新时间
     */
    private long timestamp;

    /**
     * 运行在主进程还是framework进程（默认是主进程）. 0:主进程 1:framework进程
     */
    private int runProcess;

    /**
     * 是否是lite版。默认是lite版。
     */
    private boolean lite = true;

    /**
     * 输入参数配置
     */
    private AiLayerConfig[] input;

    /**
     * 输出参数配置
     */
    private AiLayerConfig[] output;

    /**
     * 输入预处理器
     */
    private AiConverterConfig[] inputPreconverter;

    /**
     * 输入后处理器
     */
    private AiConverterConfig[] inputPostconverter;

    /**
     * 输出预处理器
     */
    private AiConverterConfig[] outputPreconverter;

    /**
     * 输出后处理器
     */
    private AiConverterConfig[] outputPostconverter;

    /**
     * 其他模型参数
     */
    private String param;

    /**
     * 模型md5信息 path/md5.
     */
    private Map<String, String> md5;

    /**
     * 模型长度 path/length
     */
    private Map<String, Integer> length;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRunProcess() {
        return runProcess;
    }

    public void setRunProcess(int runProcess) {
        this.runProcess = runProcess;
    }

    public boolean isLite() {
        return lite;
    }

    public void setLite(boolean lite) {
        this.lite = lite;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this config.
     */
    public AiLayerConfig[] getInput() {
        return input;
    }

    public void setInput(AiLayerConfig[] input) {
        this.input = input;
    }

    public AiLayerConfig[] getOutput() {
        return output;
    }

    public void setOutput(AiLayerConfig[] output) {
        this.output = output;
    }

    public int getModelType() {
        return modelType;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public AiConverterConfig[] getInputPreconverter() {
        return inputPreconverter;
    }

    public void setInputPreconverter(AiConverterConfig[] inputPreconverter) {
        this.inputPreconverter = inputPreconverter;
    }

    public AiConverterConfig[] getInputPostconverter() {
        return inputPostconverter;
    }

    public void setInputPostconverter(AiConverterConfig[] inputPostconverter) {
        this.inputPostconverter = inputPostconverter;
    }

    public AiConverterConfig[] getOutputPreconverter() {
        return outputPreconverter;
    }

    public void setOutputPreconverter(AiConverterConfig[] outputPreconverter) {
        this.outputPreconverter = outputPreconverter;
    }

    public AiConverterConfig[] getOutputPostconverter() {
        return outputPostconverter;
    }

    public void setOutputPostconverter(AiConverterConfig[] outputPostconverter) {
        this.outputPostconverter = outputPostconverter;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    /**
     * Keys are file paths, as the field comment says, and the map may be null when it was never
     * set.
     */
    public Map<String, String> getMd5() {
        return md5;
    }

    public void setMd5(Map<String, String> md5) {
        this.md5 = md5;
    }

    /**
     * Keys are paths and values are file lengths, stored as Integer, so a lookup for a missing
     * path yields null.
     */
    public Map<String, Integer> getLength() {
        return length;
    }

    public void setLength(Map<String, Integer> length) {
        this.length = length;
    }

    /**
     * Arrays.toString prints "null" for an unset array and otherwise each element's own toString.
     */
    @Override
    public String toString() {
        return "ModelConfig{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", modelType=" + modelType +
                ", version=" + version +
                ", timestamp=" + timestamp +
                ", runProcess=" + runProcess +
                ", lite=" + lite +
                ", input=" + Arrays.toString(input) +
                ", output=" + Arrays.toString(output) +
                ", inputPreconverter=" + Arrays.toString(inputPreconverter) +
                ", inputPostconverter=" + Arrays.toString(inputPostconverter) +
                ", outputPreconverter=" + Arrays.toString(outputPreconverter) +
                ", outputPostconverter=" + Arrays.toString(outputPostconverter) +
                ", param=" + param +
                ", md5=" + md5 +
                ", length=" + length +
                '}';
    }
}
