package com.valdanor.router;

/**
 * Parameter unbinding class interface.
 */
public interface ParamsUnbinder {

    /**
     * Parameter unbinding method.
     */
    void unbind();

    /**
     * Shared no-op instance, usable wherever an unbinder is required but nothing needs releasing.
     */
    ParamsUnbinder EMPTY = new ParamsUnbinder() {
        @Override
        public void unbind() {
        }
    };

}
