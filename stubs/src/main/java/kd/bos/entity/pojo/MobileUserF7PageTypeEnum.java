// Stand-in for the host platform: the kinds of page the mobile user picker sends to its control.
package kd.bos.entity.pojo;

public enum MobileUserF7PageTypeEnum {
    ORG_PAGE("org");

    private final String type;

    MobileUserF7PageTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
