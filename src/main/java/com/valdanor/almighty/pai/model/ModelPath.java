/*
 * Holds a model's root directory and the absolute paths of its model, param and label files,
 * resolved from the root when built with the four-argument constructor.
 */
package com.valdanor.almighty.pai.model;

import java.io.File;

/**
 * 模型路径
 */
public class ModelPath {

    /**
     * 模型文件根目录
     */
    private String rootPath;
    private String modelPath;
    private String paramPath;
    private String labelPath;

    /**
     * Leaves all four paths null so they can be filled through the setters.
     */
    public ModelPath() {
    }

    /**
     * Each child name is resolved against root through new File(root, child).getAbsolutePath();
     * for example, root "/data/m" and model "a.bin" give "/data/m/a.bin". A null root resolves the
     * child alone, against the working directory, and a null child throws NullPointerException.
     * The root itself is stored unchanged.
     */
    public ModelPath(String root, String model, String param, String label) {
        rootPath = root;
        modelPath = new File(root, model).getAbsolutePath();
        paramPath = new File(root, param).getAbsolutePath();
        labelPath = new File(root, label).getAbsolutePath();
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * Changing the root here does not recompute the model, param or label paths.
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getModelPath() {
        return modelPath;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public String getParamPath() {
        return paramPath;
    }

    public void setParamPath(String paramPath) {
        this.paramPath = paramPath;
    }

    public String getLabelPath() {
        return labelPath;
    }

    public void setLabelPath(String labelPath) {
        this.labelPath = labelPath;
    }

    @Override
    public String toString() {
        return "ModelPath{" +
                "modelPath='" + modelPath + '\'' +
                ", paramPath='" + paramPath + '\'' +
                ", labelPath='" + labelPath + '\'' +
                '}';
    }
}
