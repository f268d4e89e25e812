/*
 * Blocks an invoice import when the currencies involved would differ, recording an "error" message
 * under this class's name in the context's invoice result map. The import plugin class held in the
 * context decides which currencies are gathered: item-entry reimbursement imports, supplement
 * imports (mobile or PC), and the pool import into one expense item each build their own set.
 * Proforma invoice types, loaded through the context's DB cache, add each invoice's own currency,
 * while other invoices add the single configured invoice currency. Two or more distinct ids raise
 * the error, and other plugin classes pass unchecked.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimByItemEntry;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceSupplementMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceSupplementPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.expensepool.ImportInvoiceForPoolPCInOneExpenseItem;

/**
 * 发票和当前选择费用对应币种相同校验规则
 * 需要预置在上下文的参数有：
 * {@link InvoiceContext#getImportInvoiceClass()},上下文中要有当前导入发票插件类,用来判定是那一个类型的导入插件
 * {@link InvoiceContext#getSelectItem()},上下文中要有当前选择的费用项对应的动态实体
 * {@link InvoiceContext#getInvoiceConfig()},上下文中要有当前发票配置信息
 * {@link InvoiceContext#getInvoiceResult()},上下文中要有当前发票回调结果
 */
public class InvoiceCurrencyValidator implements InvoiceValidator{
    private static final Log log = LogFactory.getLog(InvoiceValidator.class);
    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context) {
        List<InvoiceVO> invoiceVOs = context.getInvoiceVOs();
        Class importInvoiceClass = context.getImportInvoiceClass();
        // The configured currency is read for every branch, so the context must carry an invoice
        // config.
        Long invoiceCurrencyId = context.getInvoiceConfig().getInvoiceCurrencyId();
        // isAssignableFrom also matches subclasses. The branches are tried in order and the first
        // match wins.
        if(AbstractImportInvoiceForReimByItemEntry.class.isAssignableFrom(importInvoiceClass)){
            // Only the first selected item is used here, and the selection must not be empty.
            DynamicObject selectItem = context.getSelectItem().get(0);
            Object itemFrom = selectItem.get("itemfrom");
            Set<Long> currencyIdSet = new HashSet<>();
            //查询形式发票类型
            Set<String> proformaInvoiceTypes = context.getDbCache().getInvoiceTypeGroup().loadProformaInvoiceTypes();
            // The configured currency is counted once if any invoice is not proforma. If all
            // invoices are proforma, only their own currencies are counted.
            boolean isAddInvoiceCurrency =
                    invoiceVOs.stream().anyMatch(vo -> !proformaInvoiceTypes.contains(vo.getInvoiceType())) ;
            if(isAddInvoiceCurrency){
                //非形式发票类型才考虑发票币种
                currencyIdSet.add(invoiceCurrencyId);
            }
            //如果是从发票云中选择的费用项，需要添加分录币种校验
            if(ItemFrom.InvoiceCloud.getValue().equals(itemFrom)){
                // An item picked from the invoice cloud adds its entry currency as well.
                currencyIdSet.add((Long) selectItem.getDynamicObject("entrycurrency").getPkValue());
            }
            //收集形式发票多币种
            Set<Long> invoiceCurrencyIdSet = invoiceVOs.stream().filter(vo -> proformaInvoiceTypes.contains(vo.getInvoiceType())).map(vo -> vo.getCurrencyId()).collect(Collectors.toSet());
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            // Example: configured currency 1 plus a proforma invoice in currency 2 gives {1, 2},
            // so the import fails. Two ordinary invoices with configured currency 1 give {1}, so
            // it passes.
            if(currencyIdSet.size() >= 2){
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("发票的币种不一致，请先在发票助手中修改后再导入。",
                    "InvoiceCurrencyValidator_0", "fi-er-business",
                    new Object[0]));
                processResult.getProcessResult().add(processMessage);
                // The result is keyed by this class name, which outputResult shows as the service
                // name when the result has none.
                context.getInvoiceResult().put(this.getClass().getName(),processResult);
            }
        }else if(AbstractImportInvoiceSupplementMobPlugin.class.isAssignableFrom(importInvoiceClass)
                || AbstractImportInvoiceSupplementPCPlugin.class.isAssignableFrom(importInvoiceClass)){
            //查询形式发票类型
            Set<String> proformaInvoiceTypes = context.getDbCache().getInvoiceTypeGroup().loadProformaInvoiceTypes();
            // In this branch only proforma invoice currencies and the selected items' entry
            // currencies are compared; the configured currency is ignored.
            Set<Long> currencyIdSet = new HashSet<>();
            //补录相关发票
            Set<Long> invoiceCurrencyIdSet = invoiceVOs.stream().filter(vo -> proformaInvoiceTypes.contains(vo.getInvoiceType())).map(vo -> vo.getCurrencyId()).collect(Collectors.toSet());
            List<DynamicObject> selectItems = context.getSelectItem();
            // With no selection the check is skipped and only logged.
            if(selectItems == null || selectItems.isEmpty()){
                log.info("selectItems is null,skip invoiceCurrencyValidator......");
                return;
            }
            //取得选中费用明细的当前币种
            DynamicObject dynamicObject = selectItems.get(0);
            // The property is checked only on the first item's type, and every selected item is
            // then read the same way.
            if(dynamicObject.getDynamicObjectType().getProperty("entrycurrency") == null){
                log.info("entrycurrency is null,skip invoiceCurrencyValidator......");
                return;
            }
            // The currencies of all selected items count, so two items in different currencies
            // fail even when there are no proforma invoices.
            Set<Long> entryCurrencySet = selectItems.stream().map(item -> (Long) item.getDynamicObject("entrycurrency").getPkValue()).collect(Collectors.toSet());
            currencyIdSet.addAll(entryCurrencySet);
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            if(currencyIdSet.size() >= 2){
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("发票的币种不一致，请先在发票助手中修改后再导入。",
                        "InvoiceCurrencyValidator_0", "fi-er-business",
                        new Object[0]));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(this.getClass().getName(),processResult);
            }
        }else if(ImportInvoiceForPoolPCInOneExpenseItem.class.isAssignableFrom(importInvoiceClass)){
            Set<Long> currencyIdSet = new HashSet<>();
            //要校验的币种为发票币种、形式发票币种及发票暂存明细存在时的单据币种
            //1.先取（如果存在发票暂存明细）单据的币种
            int invoiceEntryCount = dataModelProxy.getEntryRowCount("invoiceentry");
            // The bill currency is added only once invoiceentry has rows. A bill with no staged
            // invoices is checked on invoice currencies alone, and a null currency is skipped.
            if(invoiceEntryCount > 0){
                DynamicObject currency = (DynamicObject) dataModelProxy.getValue("currency");
                if(currency != null){
                    currencyIdSet.add((Long) currency.getPkValue());
                }
            }
            //查询形式发票类型
            Set<String> proformaInvoiceTypes = context.getDbCache().getInvoiceTypeGroup().loadProformaInvoiceTypes();
            //收集形式发票多币种
            Set<Long> invoiceCurrencyIdSet = invoiceVOs.stream().filter(vo -> proformaInvoiceTypes.contains(vo.getInvoiceType())).map(vo -> vo.getCurrencyId()).collect(Collectors.toSet());
            boolean isAddInvoiceCurrency =
                    invoiceVOs.stream().anyMatch(vo -> !proformaInvoiceTypes.contains(vo.getInvoiceType())) ;
            if(isAddInvoiceCurrency){
                //非形式发票类型才考虑发票币种
                currencyIdSet.add(invoiceCurrencyId);
            }
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            // Example: staged bill in currency 3 with an ordinary invoice configured as 3 gives
            // {3} and passes. A proforma invoice in currency 5 makes it {3, 5} and fails.
            if(currencyIdSet.size() >= 2){
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("发票的币种不一致，请先在发票助手中修改后再导入。",
                        "InvoiceCurrencyValidator_0", "fi-er-business",
                        new Object[0]));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(this.getClass().getName(),processResult);
            }
        }
    }
}
