// Stand-in for the host platform: a list column's design-time metadata, the field it shows and its sort order.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<ListColumnAp> {
    private String listFieldId;
    private String order;

    public String getListFieldId() {
        return listFieldId;
    }

    public void setListFieldId(String listFieldId) {
        this.listFieldId = listFieldId;
    }

    /** The sort order's name (see SortType). */
    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
