/*
 * A form plugin shared by expense bills that does three things: shows the profit-center field
 * after binding, logs save/submit/audit-type operations, and repairs invoice rows imported through
 * the API. For each listed operation it writes one data-log record before the operation and one
 * after it. After an API import it makes two passes over the same model. The first pass gives each
 * invoice head row a type id looked up from its type number. The second copies type, number, date,
 * currency, amount, tax rate and tax amount from each head row into its item rows, so ids set in
 * the first pass are already visible to the second. Only blank item fields are written.
 */
package kd.fi.er.formplugin.base;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.log.LogUtils;
import kd.fi.er.business.pub.ProfitcenterUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;

import org.apache.commons.lang3.StringUtils;

public class ErAllBillCommon extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(ErAllBillCommon.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The call runs only when the bound entity declares head_profitcenter, so bills without
        // that field never reach the profit-center display code.
        if(getModel().getProperty("head_profitcenter") != null) {
            ProfitcenterUtils.showProfitcenter(getView(), getModel(), true);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The event source is cast to FormOperate without a check, so any other source type would
        // throw ClassCastException here.
        String opKey = ((FormOperate)e.getSource()).getOperateKey();
        // This key list matches the one in afterDoOperation, so every listed operation gets a
        // paired before and after log record.
        if (StringUtils.equalsAny(opKey, new CharSequence[]{"save", "submit", "saveapprove", "approveandsubmit", "checking", "audit", "isc_save"})) {
            IFormView view = this.getView();
            // The stage text in the fourth argument is what tells this record apart from the
            // afterDoOperation one. Both the view's entity id and the form id from the show
            // parameter are logged.
            LogUtils.insertDataLog(getModel().getDataEntity(), view.getEntityId(), opKey, "form plugin in beforeDoOperation", view.getFormShowParameter().getFormId());

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = ((FormOperate)e.getSource()).getOperateKey();
        // The operation result is not inspected, so the after record is written whatever the
        // operation's outcome.
        if (StringUtils.equalsAny(opKey, new CharSequence[]{"save", "submit", "saveapprove", "approveandsubmit", "checking", "audit", "isc_save"})) {
            IFormView view = this.getView();
            LogUtils.insertDataLog(getModel().getDataEntity(), view.getEntityId(), opKey, "form plugin in afterDoOperation", view.getFormShowParameter().getFormId());
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        String client = RequestContext.get().getClient();
        // Imports from any other client return here and keep their rows exactly as imported.
        if(!"api".equalsIgnoreCase(client)){
            return;
        }

        handleInvoiceEntry();
    }

    /**
     * Fills blank invoice fields after an API import, heads first and then items. The order
     * matters because items copy the head's invoicetypeid, which may have just been set in the
     * first pass.
     */
    private void handleInvoiceEntry() {
        IDataModel model = getModel();

        // 1.如果发票类型为空，根据编码带出ID
        List<InvoiceTypeModel> allInvoiceModel = InvoiceTypeUtils.loadInvoiceModels();
        // Type models are keyed by number. On duplicate numbers the merge function keeps the first
        // model loaded, so toMap does not throw. For example, two models both numbered 01 leave
        // only the first in the map.
        Map<String, InvoiceTypeModel> invoiceTypeModelMap = allInvoiceModel.stream().collect(Collectors.toMap(inv -> inv.getNumber(), inv -> inv, (a, b) -> a));
        if (ErCommonUtils.hasProperties(model, "invoiceentry")) {
            int rowCount = model.getEntryRowCount("invoiceentry");

            for (int index = 0; index < rowCount; index++) {
                DynamicObject invoiceEntity = model.getEntryRowEntity("invoiceentry", index);

                // Rows whose entity lacks either type field are skipped rather than failing.
                if (!ErCommonUtils.hasProperties(invoiceEntity, "invoicetype", "invoicetypeid")) {
                    continue;
                }

                String invoiceTypeStr = invoiceEntity.getString("invoicetype");
                Object invoiceType = invoiceEntity.get("invoicetypeid");
                // An id is set only when type text is present and the id is still null. A number
                // with no match in the map leaves the id null.
                if (StringUtils.isNotEmpty(invoiceTypeStr) && invoiceType == null) {
                    InvoiceTypeModel invoiceTypeModel = invoiceTypeModelMap.get(invoiceTypeStr);
                    if(invoiceTypeModel != null){
                        model.setValue("invoicetypeid",invoiceTypeModel.getId(),index);
                    }
                }
            }
        }

        // The item pass needs both entries, because every copy reads from a head row.
        if (ErCommonUtils.hasProperties(model, "invoiceentry", "invoiceitementry")) {
            int rowCount = model.getEntryRowCount("invoiceitementry");
            for (int index = 0; index < rowCount; index++) {
                DynamicObject invoiceItem =  model.getEntryRowEntity("invoiceitementry", index);
                long invoiceHeadId = invoiceItem.getLong("invoiceheadentryid");
                // The item's invoiceheadentryid is resolved to a row index in invoiceentry. Items
                // with no matching head row, or with more than one, are skipped, so values are
                // never copied from an ambiguous head.
                int[] invoiceHeadIndex = InvoiceUtils2.getIndexes(model, "invoiceentry", Sets.newHashSet(invoiceHeadId));

                if(invoiceHeadIndex == null || invoiceHeadIndex.length != 1){
                    continue ;
                }

                DynamicObject invoiceEntity = model.getEntryRowEntity("invoiceentry", invoiceHeadIndex[0]);

                // The head type may be a loaded DynamicObject, whose primary key is copied, or a
                // plain value. A plain value's string form is looked up in the map as a type
                // number.
                if(ErCommonUtils.hasProperties(invoiceEntity,"invoicetypeid") && ErCommonUtils.hasProperties(invoiceItem,"invoicetype_item")){
                    Object invoiceType_head = invoiceEntity.get("invoicetypeid");
                    Object invoiceType_item = invoiceItem.get("invoicetype_item");
                    if(invoiceType_head != null && invoiceType_item == null){
                        if(invoiceType_head instanceof DynamicObject){
                            // The row index passed to setValue is the item row, because the target
                            // field lives on invoiceitementry, not on the head entry.
                            model.setValue("invoicetype_item", ((DynamicObject) invoiceType_head).getPkValue(),index);
                        }else {
                            InvoiceTypeModel invoiceTypeModel = invoiceTypeModelMap.get(invoiceType_head.toString());
                            if(invoiceTypeModel!= null){
                                model.setValue("invoicetype_item", invoiceTypeModel.getId(),index);
                            }
                        }
                    }
                }

                if(ErCommonUtils.hasProperties(invoiceEntity, "invoiceno") && ErCommonUtils.hasProperties(invoiceItem, "invoiceno_item")) {
                    String invoiceNo_head = invoiceEntity.getString("invoiceno");
                    String invoiceNo_item = invoiceItem.getString("invoiceno_item");
                    // For string fields, an empty string counts as blank, so an item with "" still
                    // receives the head's invoice number.
                    if (StringUtils.isNotEmpty(invoiceNo_head) && StringUtils.isEmpty(invoiceNo_item)) {
                        model.setValue("invoiceno_item", invoiceNo_head,index);
                    }
                }

                if(ErCommonUtils.hasProperties(invoiceEntity, "invoicedate") && ErCommonUtils.hasProperties(invoiceItem, "invoicedate_item")) {
                    Object invoiceDate_head = invoiceEntity.get("invoicedate");
                    Object invoiceDate_item = invoiceItem.get("invoicedate_item");
                    // Object fields such as date and currency are treated as blank only when null.
                    if (invoiceDate_head != null && invoiceDate_item == null) {
                        model.setValue("invoicedate_item", invoiceDate_head,index);
                    }
                }

                if(ErCommonUtils.hasProperties(invoiceEntity, "invoicecurrency") && ErCommonUtils.hasProperties(invoiceItem, "invoicecurrency_item")) {
                    Object invoiceCurrency_head = invoiceEntity.get("invoicecurrency");
                    Object invoiceCurrency_item = invoiceItem.get("invoicecurrency_item");
                    if (invoiceCurrency_head != null && invoiceCurrency_item == null) {
                        model.setValue("invoicecurrency_item", invoiceCurrency_head,index);
                    }
                }

                if(ErCommonUtils.hasProperties(invoiceEntity,"totalamount") && ErCommonUtils.hasProperties(invoiceItem,"totalamount_item")){
                    BigDecimal invoiceAmount_head = invoiceEntity.getBigDecimal("totalamount");
                    BigDecimal invoiceAmount_item = invoiceItem.getBigDecimal("totalamount_item");
                    // Amounts treat zero as blank, compared with compareTo so that 0.00 equals 0.
                    // For example, a head total of 113.00 with an item total of 0 sets the item to
                    // 113.00, while an item already at 50 keeps 50.
                    if(invoiceAmount_head.compareTo(BigDecimal.ZERO) != 0 && invoiceAmount_item.compareTo(BigDecimal.ZERO) == 0){
                        model.setValue("totalamount_item",invoiceAmount_head,index);
                    }
                }


                if(ErCommonUtils.hasProperties(invoiceEntity, "alltaxrate") && ErCommonUtils.hasProperties(invoiceItem, "invoicetaxrate_item")) {
                    String invoiceTaxRate_head = invoiceEntity.getString("alltaxrate");
                    String invoiceTaxRate_item = invoiceItem.getString("invoicetaxrate_item");
                    // The tax rate is handled as text, so it follows the same empty-string rule as
                    // the invoice number.
                    if (StringUtils.isNotEmpty(invoiceTaxRate_head) && StringUtils.isEmpty(invoiceTaxRate_item)) {
                        model.setValue("invoicetaxrate_item", invoiceTaxRate_head,index);
                    }
                }

                if(ErCommonUtils.hasProperties(invoiceEntity,"taxamount_invoice") && ErCommonUtils.hasProperties(invoiceItem,"invoicetaxamount_item")){
                    BigDecimal invoiceTaxAmount_head = invoiceEntity.getBigDecimal("taxamount_invoice");
                    BigDecimal invoiceTaxAmount_item = invoiceItem.getBigDecimal("invoicetaxamount_item");
                    // The tax amount uses the same non-zero-head, zero-item rule as the total
                    // amount.
                    if(invoiceTaxAmount_head.compareTo(BigDecimal.ZERO) != 0 && invoiceTaxAmount_item.compareTo(BigDecimal.ZERO) == 0){
                        model.setValue("invoicetaxamount_item",invoiceTaxAmount_head,index);
                    }
                }
            }
        }

    }
}
