/*
 * Lets the user edit one invoice row of the parent view's "invoiceentry" in a mobile form and
 * sends the travel fields back to the parent. afterCreateNewData copies the chosen parent row into
 * this form, and afterBindData shows or hides fields by invoice type and by whether the name
 * fields are empty. When btnok is pressed, beforeClick runs before click: it can cancel the press
 * when a detailed-travel invoice lacks its route data. If it does not cancel, click returns the
 * edited travel fields and the row index to the parent and closes the form.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 发票修改信息表单
 */
public class InvoiceEditFormMobPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok is what makes beforeClick and click below receive its presses.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView curView = this.getView();
        IDataModel curModel = curView.getModel();
        FormShowParameter showParameter = curView.getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // The parameter must hold an Integer for the cast; a missing key falls back to row 0, and
        // click uses the same default.
        int selectIndex = (int) customParams.getOrDefault("selectInvoiceIndex", 0);
        IFormView invoiceView = curView.getParentView();
        IDataModel model = invoiceView.getModel();
        // The row is read from the parent view's model, so this form relies on its parent holding
        // an "invoiceentry" entry.
        DynamicObject invoiceEntity = model.getEntryRowEntity("invoiceentry", selectIndex);
        DataEntityPropertyCollection properties = curModel.getDataEntityType().getProperties();
        // Only properties present on both sides are copied; a field that exists only on this form
        // keeps its default value.
        for (IDataEntityProperty property : properties) {
            if (invoiceEntity.containsProperty(property.getName())) {
                curModel.setValue(property.getName(), invoiceEntity.get(property.getName()));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObject invoiceTypeF7 = (DynamicObject) model.getValue("invoicetype");
        Set<String> detailedTravelInvoiceTypes = InvoiceTypeUtils.loadDetailedTravelInvoiceTypes();
        // This uses the same travel-type set as beforeClick and click, so hidden route fields are
        // never required or returned.
        if (!detailedTravelInvoiceTypes.contains(invoiceTypeF7.getString("number"))) {
            //非大交通发票，隐藏行程信息字段
            this.getView().setVisible(false, "istartcity", "idestcity", "passengername", "carrierdate", "invoiceairtime");
        }

        // Buyer and seller names are hidden only when empty, so filled names stay visible read
        // from the copied row.
        if (StringUtils.isEmpty((String) model.getValue("buyerorgname"))) {
            this.getView().setVisible(false, "buyerorgname");
        }
        if (StringUtils.isEmpty((String) model.getValue("makeoutcompname"))) {
            this.getView().setVisible(false, "makeoutcompname");
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            IDataModel model = this.getModel();
            DynamicObject invoiceTypeF7 = (DynamicObject) model.getValue("invoicetype");
            Set<String> detailedTravelInvoiceTypes = InvoiceTypeUtils.loadDetailedTravelInvoiceTypes();
            //大交通发票，必填行程信息
            boolean mustInput = detailedTravelInvoiceTypes.contains(invoiceTypeF7.getString("number"))
                    && (StringUtils.isEmpty((String) model.getValue("istartcity"))
                    || StringUtils.isEmpty((String) model.getValue("idestcity"))
                    || model.getValue("carrierdate") == null);
            // For example, a travel-type invoice with start and destination cities but no carrier
            // date is blocked; passengername is never required.
            if (mustInput) {
                String name = invoiceTypeF7.getString("name");
                String message = ResManager.loadKDString("大交通发票（%1$s）的“出发城市”、“目的城市”及“乘车/机日期”影响系统自动生成行程信息的准确性，" +
                        "不能为空，请补齐。", "ER-D-237726", "fi-er-formplugin");
                // The message's %1$s placeholder receives the invoice type's name.
                this.getView().showTipNotification(String.format(message, name));
                // Cancelling here stops click from running, so nothing is returned and the form
                // stays open for the user to fill the fields.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            // 修改
            IDataModel model = this.getModel();
            DynamicObject invoiceTypeF7 = (DynamicObject) model.getValue("invoicetype");
            Set<String> detailedTravelInvoiceTypes = InvoiceTypeUtils.loadDetailedTravelInvoiceTypes();
            //大交通发票，返回行程信息至主界面
            if (detailedTravelInvoiceTypes.contains(invoiceTypeF7.getString("number"))) {
                Map<String, Object> returnData = new HashMap<>(2);
                Map<String, Object> editParams = new HashMap<>(4);
                editParams.put("istartcity", model.getValue("istartcity"));
                editParams.put("idestcity", model.getValue("idestcity"));
                editParams.put("carrierdate", model.getValue("carrierdate"));
                editParams.put("passengername", model.getValue("passengername"));
                returnData.put("editParams", editParams);
                // 获取选择发票的index
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> customParams = showParameter.getCustomParams();
                // The index is echoed back so the parent can tell which of its rows the edited
                // values belong to.
                int selectIndex = (int) customParams.getOrDefault("selectInvoiceIndex", 0);

                returnData.put("selectIndex", selectIndex);
                this.getView().returnDataToParent(returnData);
            }
            // Non-travel invoices close without returning any data.
            this.getView().close();
        }
    }
}
