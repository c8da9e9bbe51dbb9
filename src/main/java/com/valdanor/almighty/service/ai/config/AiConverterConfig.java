package com.valdanor.almighty.service.ai.config;

import java.util.Arrays;

/**
 * One data conversion step of a model layer: the step's id, the shape it works on and its type.
 * Specific converters (such as the image resize/format one) extend it with their own settings.
 */
public class AiConverterConfig {
    protected String id;
    protected int[] shape;
    protected int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int[] getShape() {
        return shape;
    }

    public void setShape(int[] shape) {
        this.shape = shape;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String toString() {
        return "AiConverterConfig{id='" + id + "', shape=" + Arrays.toString(shape) + ", type=" + type + '}';
    }
}
