package kd.fi.er.formplugin.invoicecloud.mergerule;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user-defined filter dialog (er_userdefinefilter) is opened with: the entity whose fields may be
 * filtered, those fields, and the filter (JSON) to start from.
 */
public class ShowUserDefineFilterCustomParaBO {
    private String entityName;
    private List<String> fields = new ArrayList<>();
    private String filterValue;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }
}
