/*
 * PC import plugin for public reimbursement bills. When a bill comes from a purchase invoice
 * receipt, it imports that bill's invoices and links them to expense entries. afterBindData
 * handles push-generated bills in status A by importing, adjusting invoice rows that have no
 * positive exchange rate, and queuing a client callback that saves the bill. The "fetchdatabtn"
 * toolbar item reruns the same import. Serial numbers are taken from the invoice entries; if there
 * are none, they are obtained from the invoice addresses, and the invoice cloud is then queried
 * with them.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.BeforeCreateInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.component.ImportInvoiceForPubWithoutItemService;
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ImageUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 对公报销单导入发票
 */
public class ImportInvoiceForPubReimPCPlugin extends ImportInvoiceForDailyReimPCPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForPubReimPCPlugin.class);
    /**
     * Name of the client callback that afterBindData queues and clientCallBack answers with a
     * save.
     */
    private static final String CALLBACK_SAVE = "CALLBACK_SAVE";

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            IFormView view = getView();
            DynamicObject dataEntity = view.getModel().getDataEntity();
            String sourceFormId = CommonServiceHelper.getParentViewFormId(view);
            // The bill counts as coming from a receipt when the parent view's form id is
            // "pur_invoice".
            boolean fromPurReceipt = StringUtils.equals("pur_invoice", sourceFormId);

            if (!fromPurReceipt) {
                // Otherwise the bill also counts as coming from a receipt when every expense
                // entry's "itemfrom" is in the configured upstream sources. allMatch on an empty
                // expense entry returns true, so a bill with no expense rows also qualifies once a
                // source list is configured.
                List<String> source = ErStdConfig.getSourceOfUpstreamBill();
                if (CollectionUtils.isNotEmpty(source)
                        && dataEntity.getDynamicObjectType().getProperty("expenseentryentity") != null) {
                    DynamicObjectCollection entries = getModel().getEntryEntity("expenseentryentity");
                    fromPurReceipt = entries.stream().allMatch(item -> source.contains(item.getString("itemfrom")));
                }
            }
            if (fromPurReceipt) {
                //仅处理下推生成的暂存单据
                boolean isPush = ReimBotpUtils.isPush((Long) dataEntity.getPkValue(), "T_ER_PUBREIMBILL_TC");
                String billStatus = (String) getModel().getValue("billstatus");
                // Only push-generated bills whose status equals ErBillStatusEnum.A are imported;
                // all others are left untouched.
                if (isPush && ErBillStatusEnum.A.toString().equals(billStatus)) {
                    handleBillFromPurReceipt();
                    //收集已关联明细的发票分录id
                    List<Long> witchDetaiInvoice = new ArrayList<>();
                    DynamicObjectCollection invoiceandexpense = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                    if (CollectionUtils.isNotEmpty(invoiceandexpense)) {
                        // Invoice entry ids already linked to a detail are gathered, skipping null
                        // and non-positive ids and dropping repeats.
                        witchDetaiInvoice.addAll(invoiceandexpense.stream().map(item -> item.getLong("invoiceentryid")).filter(item -> null != item && item.compareTo(0L) > 0).distinct().collect(Collectors.toList()));
                    }

                    DynamicObjectCollection entries = getModel().getEntryEntity("invoiceentry");
                    for (int i = 0; i < entries.size(); i++) {
                        DynamicObject invoice = (DynamicObject) entries.get(i);
                        BigDecimal rate = invoice.getBigDecimal("invexchangerate");
                        // Only rows with a null or non-positive exchange rate are adjusted. For
                        // example, rates of 0 or -1 are handled, and 6.5 is skipped.
                        if (null == rate || BigDecimal.ZERO.compareTo(rate) >= 0) {
                            //未被关联明细
                            Long pk = ErCommonUtils.getPk(invoice);
                            // A row whose key is null or absent from the linked list gets
                            // "ismapexpense" set to "0".
                            if (null == pk || !witchDetaiInvoice.contains(pk)) {
                                getModel().setValue("ismapexpense", "0", i);
                            }
                            //发票币种默认取值请款单币种
                            Object oldValue = getModel().getValue("invoicecurrency", i);
                            // An empty currency defaults to the configured invoice currency for
                            // this bill.
                            if (null == oldValue) {
                                Long invoiceEntryCurrency = KingdeeInvoiceCloudConfig.getInvoiceCurrency(dataEntity);
                                getModel().setValue("invoicecurrency", invoiceEntryCurrency, i);
                            } else {
                                //先清空币种，再静默恢复原值
                                getModel().setValue("invoicecurrency", null, i);
                                getModel().beginInit();
                                getModel().setValue("invoicecurrency", oldValue, i);
                                getModel().endInit();
                            }
                        }
                    }
                    // The save is not invoked here; it runs later, when the client answers this
                    // callback in clientCallBack.
                    getView().addClientCallBack(CALLBACK_SAVE);
                }
            }
        } catch (Exception invoiceCloudException) {
            getView().showErrorNotification(invoiceCloudException.getMessage());
            log.error(invoiceCloudException);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The inherited handling runs before the "fetchdatabtn" case.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "fetchdatabtn":
                try {
                    handleBillFromPurReceipt();
                } catch (Exception e) {
                    // Failures from the fetch button are logged and shown to the user.
                    getView().showErrorNotification(e.getMessage());
                    log.error(e);
                }
                break;
        }
    }

    /**
     * 处理发票录入方式是  发票签收单是上游单据
     *
     * @throws InvoiceCloudException
     */
    private void handleBillFromPurReceipt() throws InvoiceCloudException {
        //获取发票数据
        List<InvoiceVO> invoiceVOS = fetchInvoiceData();
        // With no invoices fetched, nothing is imported and no linking happens.
        if (CollectionUtils.isEmpty(invoiceVOS)) {
            log.info("发票签收单下推后，没有获取到发票数据");
            return;
        }
        // 导入发票并关联费用明细
        IInvoiceService service = getImportInvoiceWithoutItemService(invoiceVOS);
        service.process();
        // Linking uses the daily reimbursement bill definition's expense entry name, even on this
        // public bill.
        BillOfInvoice bill = BillOfInvoice.DailyReimburseBill;
        List<Long> expenseEntryIds = getEntryIds(bill.getExpenseEntryEntityName());
        List<Long> invoiceEntryIds = getEntryIds("invoiceentry");
        RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntryBy(getView(), bill, expenseEntryIds, invoiceEntryIds);
        // The validation summary is refreshed after invoices and expense entries are linked.
        updateInvoiceValidateSummary(this.getView());
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (e.getName().equals(CALLBACK_SAVE)) {
            // Triggers the save queued in afterBindData.
            getView().invokeOperation("save");
        }
    }

    /**
     * 获取分录的分录id
     *
     * @param entry
     * @return
     */
    private List<Long> getEntryIds(String entry) {
        DynamicObjectCollection entries = getModel().getEntryEntity(entry);
        // Rows whose key is 0 are left out. For example, rows keyed 0 and 123 yield [123].
        List<Long> entryIds = entries.stream()
                .filter(expenseEntry -> !Objects.equals(expenseEntry.getPkValue(), 0L))
                .map(e -> (Long) e.getPkValue())
                .collect(Collectors.toList());
        return entryIds;
    }

    /**
     * 获取发票数据
     *
     * @return
     */
    private List<InvoiceVO> fetchInvoiceData() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity
                .getDynamicObjectCollection("invoiceentry");
        // The set drops blank serial numbers and repeated ones.
        Set<String> serialNos = invoiceEntryDOs.stream()
                .filter(e1 -> StringUtils.isNotBlank(e1.getString("serialno")))
                .map(e1 -> e1.getString("serialno"))
                .collect(Collectors.toSet());
        log.info(String.format("发票信息分录上获取到的序列号：%s", String.join(",", serialNos)));
        DynamicObject costCompanyDO = getCostCompanyDO();
        // The address fallback is used only when no entry carries a serial number.
        if (CollectionUtils.isEmpty(serialNos)) {
            Set<String> urls = invoiceEntryDOs.stream()
                    .filter(e1 -> StringUtils.isNotBlank(e1.getString("invaddr")))
                    .map(e1 -> e1.getString("invaddr"))
                    .collect(Collectors.toSet());
            log.info("发票信息分录上没有序列号，把 url 传给发票云获取发票信息：" + urls);
            boolean xh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
            Long costCompanyId = ErCommonUtils.getPk(costCompanyDO);
            // The configuration switch decides which invoice fetch is used for the addresses.
            if (xh) {
                serialNos = ImageUtils.fetchXhInvoiceData(urls, costCompanyId);
            } else {
                // The non-xh fetch also receives a key built from "er_publicreimbursebill_" and
                // the bill's primary key, plus the bill number.
                serialNos = ImageUtils.fetchInvoiceData(urls, costCompanyId,
                        "er_publicreimbursebill_" + dataEntity.getPkValue(), dataEntity.getString("billno"));
            }
        }
        // If the fallback also yields nothing, an empty list is returned and no query is made.
        if (CollectionUtils.isEmpty(serialNos)) {
            return Collections.emptyList();
        }
        List<InvoiceVO> invoiceVOS = new ArrayList<>();
        // 获取发票
        Map<String, Object> param = new HashMap<>();
        // 发票序列号
        param.put("serialNos", serialNos);
        // 发票台账组织
        param.put("invoiceOrgId", ErCommonUtils.getPk(costCompanyDO));

        param.put("pluginName", this.getClass().getName());
        try {
            // A query failure is logged and rethrown so the caller can report it.
            invoiceVOS = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(getModel().getDataEntity(true), param);
        } catch (Exception e) {
            log.error(e);
            throw new IllegalStateException(e.getMessage(), e);
        }
        return invoiceVOS;
    }

    private IInvoiceService getImportInvoiceWithoutItemService(List<InvoiceVO> invoiceVOs) {
        // The context gets the invoice config, the fetched VOs, both views, this plugin class, and
        // a type group built from the loaded invoice models.
        InvoiceContext invoiceContext = new InvoiceContext();
        //组装必要的参数
        buildInvoiceConfig(invoiceContext);
        invoiceContext.setInvoiceVOs(invoiceVOs);
        invoiceContext.setView(getView());
        invoiceContext.setExtView(getExtView());
        invoiceContext.setImportInvoiceClass(this.getClass());
        InvoiceTypeGroup invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        invoiceContext.getDbCache().setInvoiceTypeGroup(invoiceTypeGroup);
        // The returned service is bound to this view, this model, and the bill's invoice currency.
        return new ImportInvoiceForPubWithoutItemService(invoiceContext, getView(), getModel(), getInvoiceCurrency());
    }

    @Override
    public BeforeCreateInvoiceService getBeforeCreateInvoiceService(InvoiceContext invoiceContext) {
        // The before-create step uses the public reimbursement implementation in place of the
        // inherited one.
        return new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext);
    }


}
