/*
 * Wraps one form data model and forwards each read to it unchanged; it holds no state of its own
 * and offers no writes.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * A bill's data as the invoice services see it: reads through to the form's model.
 */
public class DataModelProxy {

    /**
     * Fixed at construction; every call goes to this same model, so reads see its later changes.
     */
    private final IDataModel model;

    public DataModelProxy(IDataModel model) {
        this.model = model;
    }

    public Object getValue(String key) {
        return model.getValue(key);
    }

    public Object getValue(String key, int row) {
        return model.getValue(key, row);
    }

    public IDataEntityProperty getProperty(String key) {
        return model.getProperty(key);
    }

    public int getEntryRowCount(String entryKey) {
        return model.getEntryRowCount(entryKey);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return model.getEntryCurrentRowIndex(entryKey);
    }
}
