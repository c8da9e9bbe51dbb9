package meco.webkit;

/**
 * Stand-in for the meco kernel's WebMessagePort (the kernel can't be had here). The stand-in
 * kernel opens no message channels, so the wrappers only ever hand out empty arrays of it.
 */
public abstract class WebMessagePort {
}
