/*
 * Lists the two trigger kinds a FireAction can carry, plain click and item click, each paired with
 * a string tag.
 */
package kd.fi.er.formplugin.invoicecloud.v3.model;

public enum  FireTypeEnum {
    /**
     * 点击动作
     */
    CLICK("click"),
    /**
     * 表单Item的点击
     */
    ITEM_CLICK("itemClick");

    private String type;

    FireTypeEnum(String type) {
        this.type = type;
    }
}
