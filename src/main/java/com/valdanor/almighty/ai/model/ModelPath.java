/*
 * Resolves a model's three file names against one root directory and keeps the resulting absolute
 * paths along with the root. Only the four-argument constructor does this resolution. The
 * no-argument constructor and the setters keep each value exactly as set, and changing rootPath
 * later does not recompute the other paths.
 */
package com.valdanor.almighty.ai.model;

import java.io.File;

public class ModelPath {

    private String rootPath;
    private String modelPath;
    private String paramPath;
    private String labelPath;

    public ModelPath() {
    }

    public ModelPath(String modelRootPath, String modelFile, String paramFile, String labelFile) {
        rootPath = modelRootPath;
        // new File(parent, child) appends the name to the root, and getAbsolutePath anchors a
        // relative root at the working directory; for example, root "models" and file "a.bin" give
        // the working directory followed by models/a.bin.
        modelPath = new File(rootPath, modelFile).getAbsolutePath();
        paramPath = new File(rootPath, paramFile).getAbsolutePath();
        labelPath = new File(rootPath, labelFile).getAbsolutePath();
    }

    public String getRootPath() {
        return rootPath;
    }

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
