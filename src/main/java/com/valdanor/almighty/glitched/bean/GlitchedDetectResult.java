/*
 * Mutable pair of an int type and a float array; both the constructor and setProd keep the array
 * reference they are given without copying it.
 */
package com.valdanor.almighty.glitched.bean;

public class GlitchedDetectResult {
    private float[] prod;

    private int type;

    public GlitchedDetectResult (int type, float[] prod) {
        this.prod = prod;
        this.type = type;
    }

    public float[] getProd() {
        return prod;
    }

    public int getType() {
        return type;
    }

    public void setProd(float[] prod) {
        this.prod = prod;
    }

    public void setType(int type) {
        this.type = type;
    }
}
