/*
 * Contract for an inference engine that is also a native library, plus the model description it is
 * initialized with. An engine is set up from a ModelInfo and runs on an input. Results come back
 * either as named outputs read with a caller-given shape and strides, or as AiData stored and
 * fetched by name through setData and getData. Run timing is handed back through onRunCompleted,
 * and destroy ends the engine.
 */
package com.valdanor.almighty.service.inference;

import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.almighty.service.inference.option.ExecutionMode;
import com.valdanor.almighty.service.inference.option.ExecutionOptions;

public interface AiEngine extends NativeLibrary {

    AlmightyAiStatus init(ModelInfo modelInfo);

    void destroy();

    AlmightyAiStatus run(AlmightyAiInput almightyAiInput);

    /**
     * The caller supplies the shape and strides arrays; the result is a plain Object that the
     * caller must cast.
     */
    Object getOutput(String name, int[] shape, int[] strides);

    String[] getOutputNames();

    AlmightyAiStatus setData(String name, AiData data);

    AlmightyAiResponse<AiData> getData(String name);

    /**
     * Receives the elapsed time of a run in milliseconds, as a double.
     */
    void onRunCompleted(double costMs);

    /**
     * Value holder for model settings; the fields are package-private, so code in this package can
     * read them directly, and there are no setters.
     */
    class ModelInfo {

        String modelName;
        String componentName;
        String checksum;
        String entryPoint;
        int priority;
        String inputName;
        int timeout;
        String outputName;
        ExecutionOptions options;
        String tag;
        ExecutionMode mode;
        String extra;

        /**
         * Arguments are stored as given, without checks, so any reference may be null and priority
         * and timeout may be any int.
         */
        public ModelInfo(
                String modelName,
                String componentName,
                String checksum,
                String entryPoint,
                int priority,
                String inputName,
                int timeout,
                String outputName,
                ExecutionOptions options,
                String tag,
                ExecutionMode mode,
                String extra) {
            this.modelName = modelName;
            this.componentName = componentName;
            this.checksum = checksum;
            this.entryPoint = entryPoint;
            this.priority = priority;
            this.inputName = inputName;
            this.timeout = timeout;
            this.outputName = outputName;
            this.options = options;
            this.tag = tag;
            this.mode = mode;
            this.extra = extra;
        }

        public String getModelName() {
            return modelName;
        }

        public String getComponentName() {
            return componentName;
        }

        public String getChecksum() {
            return checksum;
        }

        public String getEntryPoint() {
            return entryPoint;
        }

        public int getPriority() {
            return priority;
        }

        public String getInputName() {
            return inputName;
        }

        public int getTimeout() {
            return timeout;
        }

        public String getOutputName() {
            return outputName;
        }

        public ExecutionOptions getOptions() {
            return options;
        }

        public String getTag() {
            return tag;
        }

        public ExecutionMode getMode() {
            return mode;
        }

        public String getExtra() {
            return extra;
        }

    }

}
