// Stand-in for the host platform: how a list is opened, naming the bill form it lists.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private Long useOrgId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** The conditions the list is opened with. */
    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** The organization whose usable base data the list shows. */
    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    private boolean multiSelect = true;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private final java.util.List<Object> linkQueryPkIds = new java.util.ArrayList<>();

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    /** Limits the list to these rows (a linked query). */
    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    @Override
    public String toString() {
        return super.toString() + (billFormId == null ? "" : " of " + billFormId)
                + (linkQueryPkIds.isEmpty() ? "" : " rows " + linkQueryPkIds);
    }

    private boolean showUsed;
    private boolean showApproved;

    /** Whether the list shows only base data in use (enabled). */
    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    /** Whether the list shows only approved base data. */
    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }
}
