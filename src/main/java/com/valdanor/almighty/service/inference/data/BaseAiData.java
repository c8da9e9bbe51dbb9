/*
 * Shared base holding a typed payload, its dims and its rank; each subclass decides how getBuffer
 * turns the payload into bytes.
 */
package com.valdanor.almighty.service.inference.data;

public abstract class BaseAiData<T> implements AiData {

    protected T data;

    protected int[] dims;

    protected int rank;

    private static final int[] DEFAULT_DIMS = new int[] {0};

    public BaseAiData() {
    }

    public BaseAiData(T data, int[] dims, int rank) {
        this.data = data;
        this.dims = dims;
        this.rank = rank;
    }

    @Override
    public int[] getDims() {
        // Null dims fall back to one shared {0} array, so callers must not modify the returned
        // array.
        return this.dims != null ? this.dims : DEFAULT_DIMS;
    }

    @Override
    public int getRank() {
        return this.rank;
    }

    public T getData() {
        return data;
    }
}
