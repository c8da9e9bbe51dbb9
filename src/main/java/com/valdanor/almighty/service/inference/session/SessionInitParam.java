/*
 * Carries the settings used to initialize an inference session: model id, minimum model version,
 * engine options, extra parameter, mode, experiment name, business type and priority. Instances
 * come from three static factories that differ only in how many trailing arguments they take.
 * create passes a null bizType, createWithBizType passes a null priority, and createWithPriority
 * passes both through; all three leave componentName null. The constructors are protected, so code
 * outside this package builds instances through the factories or a subclass. Setters let callers
 * adjust some fields after creation.
 */
package com.valdanor.almighty.service.inference.session;

import com.valdanor.almighty.bean.AlmightyPriority;
import com.valdanor.almighty.service.inference.option.ExecutionMode;
import com.valdanor.almighty.service.inference.option.ExecutionOptions;

import java.util.List;

/**
 * AI-Session初始化参数
 */

public class SessionInitParam {

    private String modelId;

    private String componentName;
    /**
     * 下载的模型最小的版本，表示拉取这个版本以上（>= minVersion）的模型
     */
    private int minVersion;
    /**
     * 初始化Engine配置参数
     */
    private ExecutionOptions config;
    /**
     * 扩展信息
     */
    private String param;
    /**
     * 场景ID
     */
    @Deprecated
    private int scene;

    private ExecutionMode mode;
    /**
     * 线上实验名称
     */
    private String experiment;

    private String bizType;

    private AlmightyPriority priority;

    private List<String> tags;

    private boolean initialized;

    /**
     * Leaves every field at its default: references null, minVersion and scene 0, initialized
     * false.
     */
    protected SessionInitParam() {
    }

    /**
     * tags and initialized are not among the arguments, so they keep their defaults of null and
     * false.
     */
    protected SessionInitParam(String modelId, String componentName, int minVersion,
                               ExecutionOptions config, String param, int scene,
                               ExecutionMode mode, String experiment, String bizType, AlmightyPriority priority) {
        this.modelId = modelId;
        this.componentName = componentName;
        this.minVersion = minVersion;
        this.config = config;
        this.param = param;
        this.scene = scene;
        this.mode = mode;
        this.experiment = experiment;
        this.bizType = bizType;
        this.priority = priority;
    }

    /**
     * Chains to createWithBizType with a null bizType, which in turn passes a null priority.
     */
    public static SessionInitParam create(String modelId, int minVersion,
                                          ExecutionOptions config, String param, int scene,
                                          ExecutionMode mode, String experiment) {
        return createWithBizType(modelId, minVersion, config, param, scene, mode, experiment, null);
    }

    public static SessionInitParam createWithBizType(String modelId, int minVersion,
                                                     ExecutionOptions config, String param, int scene,
                                                     ExecutionMode mode, String experiment, String bizType) {
        return new SessionInitParam(modelId, null, minVersion, config, param, scene, mode, experiment, bizType, null);
    }

    public static SessionInitParam createWithPriority(String modelId, int minVersion,
                                                      ExecutionOptions config, String param, int scene,
                                                      ExecutionMode mode, String experiment, String bizType, AlmightyPriority priority) {
        return new SessionInitParam(modelId, null, minVersion, config, param, scene, mode, experiment, bizType, priority);
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * Calling this setter is the only way to give componentName a value, because every factory
     * passes null for it.
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public ExecutionOptions getConfig() {
        return config;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public int getScene() {
        return scene;
    }

    public ExecutionMode getMode() {
        return mode;
    }

    /**
     * A null mode maps to BACKEND's value, so the result is always 0, 1 or 2: REALTIME gives 2 and
     * null gives 0.
     */
    public int getModeValue() {
        if (mode != null) {
            return mode.value;
        }
        return ExecutionMode.BACKEND.value;
    }

    public String getExperiment() {
        return experiment;
    }

    public void setExperiment(String experiment) {
        this.experiment = experiment;
    }

    public String getBizType() {
        return bizType;
    }

    public AlmightyPriority getPriority() {
        return priority;
    }

    public void setPriority(AlmightyPriority priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as the text null, and prints config through its own
        // toString.
        return "SessionInitParam{" +
                "modelId='" + modelId + '\'' +
                ", componentName='" + componentName + '\'' +
                ", minVersion=" + minVersion +
                ", config=" + config +
                ", param='" + param + '\'' +
                ", scene=" + scene +
                ", mode=" + mode +
                ", experiment='" + experiment + '\'' +
                ", bizType='" + bizType + '\'' +
                ", priority=" + priority +
                '}';
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * No constructor or setter in this class assigns tags, so callers must expect null.
     */
    public List<String> getTags() {
        return tags;
    }
}
