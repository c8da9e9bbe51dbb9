package meco.webkit;

/**
 * Stand-in for the meco kernel's WebMessage (the kernel can't be had here): a message to post to
 * a page, with the ports it hands over.
 */
public class WebMessage {
    private final String data;
    private final WebMessagePort[] ports;

    public WebMessage(String data) {
        this(data, null);
    }

    public WebMessage(String data, WebMessagePort[] ports) {
        this.data = data;
        this.ports = ports;
    }

    public String getData() {
        return data;
    }

    public WebMessagePort[] getPorts() {
        return ports;
    }
}
