package kd.fi.er.formplugin.invoicecloud.mergerule;

/**
 * What the user-defined filter dialog returns: the rule's description and its filter condition as JSON.
 */
public class UserDefineFilterReturnBO {
    private String desc;
    private String filterConJson;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFilterConJson() {
        return filterConJson;
    }

    public void setFilterConJson(String filterConJson) {
        this.filterConJson = filterConJson;
    }
}
