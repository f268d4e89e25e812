package kd.fi.er.formplugin.mobile;

/**
 * A text shown in the user's language, with the resource it is loaded from.
 */
public class MultiLang {
    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLang(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String getText() {
        return text;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getProject() {
        return project;
    }
}
