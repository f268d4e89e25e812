// Stand-in for the host platform: builds the show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A lookup list of an entity's rows (the platform's list form bos_listf7), one or several to pick. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(formId);
        param.setLookUp(true);
        param.setCustomParam("ismultiselect", isMultiSelect);
        return param;
    }
}
