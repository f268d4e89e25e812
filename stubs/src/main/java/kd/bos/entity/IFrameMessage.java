// Stand-in for the host platform: a message posted to a page shown in an iframe control.
package kd.bos.entity;

public class IFrameMessage {
    private final String type;
    private final String url;
    private final String content;

    public IFrameMessage(String type, String url, String content) {
        this.type = type;
        this.url = url;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return type + " " + url + " " + content;
    }
}
