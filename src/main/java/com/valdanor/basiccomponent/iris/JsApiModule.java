/*
 * Plain holder of four public boolean flags, each starting false.
 */
package com.valdanor.basiccomponent.iris;

public class JsApiModule {
    public boolean pending = false;
    public boolean running = false;
    public boolean cancelled = false;
    public boolean finished = false;
}
