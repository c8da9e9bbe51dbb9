/*
 * Adds row and column counts; outside code can only read them, and both stay 0 unless a subclass
 * assigns them.
 */
package com.valdanor.almighty.service.inference.data;

public class TensorAiData extends YuvCropAiData {

    protected int rows;

    protected int cols;

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

}
