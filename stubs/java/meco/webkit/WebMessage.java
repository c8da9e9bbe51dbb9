package meco.webkit;

/**
 * Stand-in for the meco kernel's WebMessage (the kernel can't be had here): a message posted to a
 * page. The wrapper only hands it on; the stand-in kernel opens no message channels.
 */
public class WebMessage {
}
