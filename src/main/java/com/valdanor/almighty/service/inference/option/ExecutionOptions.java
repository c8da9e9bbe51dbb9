/*
 * Pairs an accelerator choice with a priority for engine execution, and each enum constant carries
 * an int value for code that needs the number. Neither field has a setter here, so either getter
 * can return null.
 */
package com.valdanor.almighty.service.inference.option;

/**
 * Engine执行配置
 */
public class ExecutionOptions {

    private Accelerator accelerator;

    private Priority priority;

    public Accelerator getAccelerator() {
        return accelerator;
    }

    public Priority getPriority() {
        return priority;
    }

    public enum Priority {

        NORMAL(0),

        HIGH(1),

        LOW(2);

        public final int value;
        Priority(int value) {
            this.value = value;
        }
    }

    public enum Accelerator {

        CPU(0x20),

        GPU(0x1000),

        GPU_CPU(0x1060);

        public final int value;

        Accelerator(int value) {
            this.value = value;
        }
    }

}
