/*
 * Mutable bean describing one model layer; its accessors store and return fields directly, and
 * toString prints every field.
 */
package com.valdanor.almighty.service.ai.config;

import java.util.Arrays;

public class AiLayerConfig {

    //层名称
    protected String layer;
    //形状
    protected int[] shape;
    //类型
    protected int type;
    //数据转换配置
    protected AiConverterConfig[] converter;
    //数据类型
    protected int dataType;
    //减值
    protected float[] means;
    //比例
    protected float[] scales;

    /**
     * Unlike the other getters this one never returns null: an unset name reads as the empty
     * string, though toString still prints the raw field as layer='null'.
     */
    public String getLayer() {
        return layer == null ? "":layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public AiConverterConfig[] getConverter() {
        return converter;
    }

    public void setConverter(AiConverterConfig[] converter) {
        this.converter = converter;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Array getters return the stored array itself, so a caller that edits the returned shape,
     * means or scales changes this config too.
     */
    public int[] getShape() {
        return shape;
    }

    public void setShape(int[] shape) {
        this.shape = shape;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public float[] getMeans() {
        return means;
    }

    public void setMeans(float[] means) {
        this.means = means;
    }

    public float[] getScales() {
        return scales;
    }

    public void setScales(float[] scales) {
        this.scales = scales;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for an unset array, so this works before any setter runs;
        // converter entries are printed with their own toString.
        return "AiLayerConfig{" +
                "layer='" + layer + '\'' +
                ", shape=" + Arrays.toString(shape) +
                ", type=" + type +
                ", converter=" + Arrays.toString(converter) +
                ", dataType=" + dataType +
                ", means=" + Arrays.toString(means) +
                ", scales=" + Arrays.toString(scales) +
                '}';
    }
}
