/*
 * Snapshot of an AI session change: model id, mode, scene number, business type and the action
 * taken. All values are set at construction, read through getters and printed by toString.
 */
package com.valdanor.almighty.service.ai.config;

public class AiSessionState {

    public enum Action {
        CREATE, DESTROY, SET_MODE, SET_SCENE
    }

    private String modelId;
    private AiMode mode;
    private int scene;
    private String bizType;
    /**
     * There are no setters, so reporting a different action needs a new instance.
     */
    private Action action;

    /**
     * Same as the five-argument form, with the action set to CREATE.
     */
    public AiSessionState(String modelId, AiMode mode, int scene, String bizType) {
        this(modelId, mode, scene, bizType, Action.CREATE);
    }

    public AiSessionState(String modelId, AiMode mode, int scene, String bizType, Action action) {
        this.modelId = modelId;
        this.mode = mode;
        this.scene = scene;
        this.bizType = bizType;
        this.action = action;
    }

    public String getModelId() {
        return modelId;
    }

    public AiMode getMode() {
        return mode;
    }

    public int getScene() {
        return scene;
    }

    public Action getAction() {
        return action;
    }

    public String getBizType() {
        return bizType;
    }

    @Override
    public String toString() {
        return "AiSessionState{" +
                "modelId='" + modelId + '\'' +
                ", mode=" + mode +
                ", scene=" + scene +
                ", action=" + action +
                ", bizType='" + bizType + '\'' +
                '}';
    }
}
