/*
 * Drives the invoice merge rule form. A mergetype of "1" collapses the merge-condition panel and
 * resets every merge criterion, and a proforma invoice type narrows the merge type choices to a
 * single option. afterBindData sets the panel and the options from the loaded record.
 * propertyChanged keeps the panel in step as the user edits, and copies the chosen invoicetypef7
 * record's number into the invoicetype field. The base class receives the entity name for
 * user-defined rule fields and decides how it is used.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.formplugin.invoicecloud.offset.InvoiceCustomRulePlugin;

/**
 * 发票合并自定义
 */
public class InvoiceMergeRulePlugin extends InvoiceCustomRulePlugin {
    @Override
    public void afterBindData(EventObject e) {
        Container mergeInfoCon = this.getControl("mergecondpanel");
        Object mergeType = this.getModel().getValue("mergetype");
        boolean notMergeByMergeType = "1".equals(mergeType);
        mergeInfoCon.setCollapse(notMergeByMergeType);

        //发票类型为形式发票时，合并方式只保留同一发票合并
        Set<String> proformaInvoiceTypes = InvoiceTypeUtils.loadProformaInvoiceTypes();
        DynamicObject invoiceType = (DynamicObject)this.getModel().getValue("invoicetypef7");
        // Defaults to an empty string so an unset invoice type still gives a non-null key for the
        // contains lookup.
        String invoiceTypeNumber = "";
        if(null != invoiceType) {
            invoiceTypeNumber = invoiceType.getString("number");
        }
        if(proformaInvoiceTypes.contains(invoiceTypeNumber)) {
            ComboEdit mergeTypeControl = this.getControl("mergetype");
            if(mergeTypeControl != null) {
                // Replaces all combo options with one whose value is "2", so no other merge type
                // can be picked. The field's current value is not changed here.
                List<ComboItem> comboItems = new ArrayList<>(2);
                ComboItem sameMerge = new ComboItem();
                sameMerge.setCaption(new LocaleString(ResManager.loadKDString("同一发票合并", "InvoiceMergeRulePlugin_1", "fi-er-formplugin", new Object[0])));
                sameMerge.setValue("2");
                comboItems.add(sameMerge);
                mergeTypeControl.setComboItems(comboItems);
            }
        }
    }

    @Override
    protected String getUserDefineFieldEntityName() {
        return "er_userdefinerulefield";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Container mergeInfoCon = this.getControl("mergecondpanel");
        switch (name) {
            case "mergetype":
                boolean notMergeByMergeType = "1".equals(newValue);
                mergeInfoCon.setCollapse(notMergeByMergeType);
                // Switching to "1" both collapses the panel and wipes the hidden settings, so no
                // stale conditions remain under a collapsed panel.
                if (notMergeByMergeType) {
                    //清空相关配置
                    clearSetting();
                }
                break;
            case "invoicetypef7":
                if(newValue == null){
                    // Clearing the invoice type also clears the stored number, so the text field
                    // never keeps a number for a type that is no longer selected.
                    getModel().setValue("invoicetype", "");
                }
                else{
                    String number = ((DynamicObject)newValue).getString("number");
                    getModel().setValue("invoicetype", number);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 不合并同类发票时，清空其他字段设置
     */
    private void clearSetting() {
        // Resets every equality flag as well as the user-defined rule and its js text. Otherwise a
        // rule saved with mergetype "1" would still carry conditions the user can no longer see.
        IDataModel model = this.getModel();
        model.setValue("goodcodeequal", false);
        model.setValue("goodnameequal", false);
        model.setValue("taxrateequal", false);
        model.setValue("taxnumequal", false);
        model.setValue("buyernameequal", false);
        model.setValue("salernameequal", false);
        model.setValue("passengerequal", false);
        model.setValue("itemequal", false);
        model.setValue("userdefinerule", "");
        model.setValue("js", "");
    }
}
