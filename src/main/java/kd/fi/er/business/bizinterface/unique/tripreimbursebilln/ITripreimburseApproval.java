package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The pages a trip bill opens to show one trip or one expense row on a phone (approval and view pages).
 */
public interface ITripreimburseApproval {

    /**
     * Fills the page's header fields from a row of the bill (its header or one of its rows): every field the page's
     * header has and the row holds (its id included, so the page knows which row it shows), references by their
     * key. Entries are left alone, and the fields are set quietly, without change events.
     */
    default void setSubViewVal(IFormView view, DynamicObject source) {
        if (source == null) {
            return;
        }
        IDataModel model = view.getModel();
        model.beginInit();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (name.endsWith("_id") || !source.getDynamicObjectType().getProperties().containsKey(name)
                    || source.get(name) instanceof DynamicObjectCollection
                    || model.getDataEntity().get(name) instanceof DynamicObjectCollection) {
                continue;
            }
            model.setValue(name, ErCommonUtils.getObjectValue(source.get(name)));
        }
        model.endInit();
    }
}
