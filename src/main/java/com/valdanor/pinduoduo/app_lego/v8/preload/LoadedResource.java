package com.valdanor.pinduoduo.app_lego.v8.preload;

/**
 * A bundle script as a loader handed it over: its text, the url it came from, the loader type
 * (the bundle source, as LegoPreloadTask.priority counts it) and the load time in milliseconds.
 */
public class LoadedResource {
    public final String script;
    public final String url;
    public final int loaderType;
    public final int loadTime;

    public LoadedResource(String script, String url, int loaderType, int loadTime) {
        this.script = script;
        this.url = url;
        this.loaderType = loaderType;
        this.loadTime = loadTime;
    }
}
