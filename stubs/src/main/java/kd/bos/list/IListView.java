// Stand-in for the host platform: a list of a bill's rows.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    IListModel getListModel();

    /** The rows a person ticked in the list. */
    ListSelectedRowCollection getSelectedRows();

    /** The row a person last tapped; null when none. */
    ListSelectedRow getCurrentSelectedRowInfo();
}
