/*
 * Fills server-name combo fields with their designed options plus one option for each er_biz_info
 * record whose number is not already among them. afterBindData works out the entity id, using the
 * bill form id when the view is a list and mapping it through ErEntityTypeUtils to the first id of
 * its entity type, then picks the combo control by that id and replaces its items. getComboItems
 * does the merge: designed items first in their own order, then query rows, captioned by record
 * name.
 */
package kd.fi.er.formplugin.trip.base;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;

/**
 * 为服务器名称下拉字段补充商旅业务信息中的服务商选项。
 */
public class GetAllBizInfoEdit extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(GetAllBizInfoEdit.class);
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    /**
     * Returns null when the control has no ComboProp; callers treat that as a reason to stop.
     */
    private static List<ComboItem> getComboItems(ComboEdit comboEdit) {
        ComboProp property = (ComboProp)comboEdit.getProperty();
        if (null == property) {
            return null;
        }
        List<ValueMapItem> comboItems = property.getComboItems();
        // Holds only the designed values, so a query row is skipped when its number equals one of
        // them.
        Set<String> setValues = Sets.newHashSetWithExpectedSize(comboItems.size());
        List<ComboItem> items = new ArrayList<>(comboItems.size());
        for (ValueMapItem item : comboItems) {
            setValues.add(item.getValue());
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(item.getValue());
            comboItem.setCaption(item.getName());
            items.add(comboItem);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("er_biz_info", "number,name",
                new QFilter[]{new QFilter("1","=",1)});
        if (null == query || query.isEmpty()) {
            return items;
        }
        for (DynamicObject dynamicObject : query) {
            ComboItem comboItem = new ComboItem();
            if (setValues.contains(dynamicObject.getString("number"))) {
                continue;
            }
            comboItem.setValue(dynamicObject.getString("number"));
            comboItem.setCaption(new LocaleString(dynamicObject.getString("name")));
            items.add(comboItem);
        }
        return items;
    }

    /**
     * An id belonging to a known EntityTypeEnum is replaced by that type's first entity id, so
     * related bills share one case below; an unknown id is returned unchanged.
     */
    private static String getEntityId(String entityId) {
        EntityTypeEnum entityType = ErEntityTypeUtils.getEntityType(entityId);
        if (entityType != null) {
            return entityType.getEntityIds()[0];
        } else {
            return entityId;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ComboEdit comboEdit = null;
        IFormView view = getView();
        String entityId = "";
        if (view instanceof ListView) {
            entityId = getEntityId(((ListView)view).getBillFormId());
        } else {
            entityId = getEntityId(view.getEntityId());
        }
        switch (entityId) {
            case "er_serverauth_remind":
                // This entity has seven fields, servername0 to servername6, each filled here; if
                // one has no ComboProp the method returns and the later fields keep their designed
                // items.
                for (int i = 0; i < 7; i++) {
                    comboEdit = (ComboEdit) this.getControl("servername" + i);
                    List<ComboItem> items = getComboItems(comboEdit);
                    if (items == null) {
                        return;
                    }
                    comboEdit.setComboItems(items);
                }
                // Reset to null so the shared code after the switch skips this entity, which is
                // already done.
                comboEdit = null;
                break;
            case "er_serverauth_remind_pc":
                comboEdit = (ComboEdit) this.getControl("servername");
                break;
            case "er_biz_info_plugin":
                comboEdit = (ComboEdit) this.getControl("number");
                break;
            case "er_trip_usergrant":
                comboEdit = (ComboEdit) this.getControl("grantservers");
                break;
            case "er_invoicesetting":
                comboEdit = (ComboEdit) this.getControl("isp");
                break;
            // Any other entity is expected to carry its server choice in a field named "server".
            default:
                comboEdit = (ComboEdit) this.getControl("server");
                break;
        }
        // A null control means the current form has no field with the chosen key, and nothing is
        // changed.
        if (null == comboEdit) {
            return;
        }
        List<ComboItem> items = getComboItems(comboEdit);
        if (items == null) {
            return;
        }
        comboEdit.setComboItems(items);
    }
}
