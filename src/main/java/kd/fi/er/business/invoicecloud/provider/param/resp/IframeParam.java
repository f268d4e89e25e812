package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How to show one invoice cloud page: its address, the address of the socket it reports back through, whether it
 * is opened by GET (all in the address) or by POST with the content as form fields.
 */
public class IframeParam {
    private String url;
    private String socketUrl;
    private boolean getMethod = true;
    private Map<String, Object> content = new LinkedHashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public boolean isGetMethod() {
        return getMethod;
    }

    public void setGetMethod(boolean getMethod) {
        this.getMethod = getMethod;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }
}
