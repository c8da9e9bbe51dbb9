/*
 * Holds the device and precision chosen for a model, each an enum carrying a fixed int code.
 */
package com.valdanor.almighty.service.ai.config;

public class AiModelConfig {

    public enum Device {

        CPU(32),
        GPU(4096),
        GPU_CPU(4192);

        public final int value;

        Device(int value) {
            this.value = value;
        }
    }

    public enum Precision {
        NORMAL(0),
        HIGH(1),
        LOW(2);

        public final int value;

        Precision(int value) {
            this.value = value;
        }
    }

    /**
     * Neither field has a default, so getDevice and getPrecision return null until their setters
     * have run.
     */
    private Device device;

    private Precision precision;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setPrecision(Precision precision) {
        this.precision = precision;
    }

    public Device getDevice() {
        return device;
    }

    public Precision getPrecision() {
        return precision;
    }
}
