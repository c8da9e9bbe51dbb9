/*
 * Holds the description of one model as plain mutable fields: identity and version numbers, a
 * timestamp, layer descriptions for input and output, four converter arrays, a parameter string
 * and two string-keyed maps. Nothing is validated or derived. Each field is set and read through
 * its own accessor pair, and toString flattens the whole record into one line.
 */
package com.valdanor.almighty.ai.model;

import com.valdanor.almighty.service.ai.config.AiConverterConfig;
import com.valdanor.almighty.service.ai.config.AiLayerConfig;

import java.util.Arrays;
import java.util.Map;

public class ModelConfig {

    /**
     * Public int constants 0 and 1 for callers to compare against; no setter in this class limits
     * any field to these values.
     */
    public static final int PROCESS_CURRENT = 0;
    public static final int PROCESS_FRAMEWORK = 1;

    private String id;
    private int type;
    private int modelType;
    private int version;
    private long timestamp;
    private int runProcess;
    /**
     * The only field with a non-default starting value, so a new config reports isLite() as true
     * until setLite(false) is called.
     */
    private boolean lite = true;

    /**
     * The setter stores the caller's array and the getter returns that same array, so a change to
     * an element on either side shows up through this object; null is accepted and stays null.
     */
    private AiLayerConfig[] input;
    private AiLayerConfig[] output;

    /**
     * The four converter arrays share the reference behaviour of input and output, and this class
     * puts no ordering or length relation between them.
     */
    private AiConverterConfig[] inputPreconverter;
    private AiConverterConfig[] inputPostconverter;
    private AiConverterConfig[] outputPreconverter;
    private AiConverterConfig[] outputPostconverter;

    private String param;
    /**
     * Both maps are stored as given, possibly null, with no check that their key sets match each
     * other or any other field.
     */
    private Map<String, String> md5;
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

    public Map<String, String> getMd5() {
        return md5;
    }

    public void setMd5(Map<String, String> md5) {
        this.md5 = md5;
    }

    public Map<String, Integer> getLength() {
        return length;
    }

    public void setLength(Map<String, Integer> length) {
        this.length = length;
    }

    @Override
    public String toString() {
        // Arrays.toString prints array contents element by element and prints null for an unset
        // array, while the maps use their own toString; id is quoted but param is not.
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
