package meco.webkit;

/**
 * Stand-in for the meco kernel's WebMessagePort (the kernel can't be had here). The stand-in
 * kernel opens no message channels (its provider hands out none), so no port is ever made.
 */
public abstract class WebMessagePort {
    public abstract void postMessage(WebMessage message);

    public abstract void close();
}
