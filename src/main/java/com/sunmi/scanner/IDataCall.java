/*
 * Forwards each JSON callback to the abstract onResult(String) that subclasses implement.
 */
package com.sunmi.scanner;

public abstract class IDataCall extends IDataCallback.Stub {

    public abstract void onResult(String json);

    @Override
    public void onJsonResult(String json) {
        onResult(json);
    }
}
