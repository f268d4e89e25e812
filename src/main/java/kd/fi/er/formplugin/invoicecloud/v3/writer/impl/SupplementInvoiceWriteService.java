/*
 * Attaches newly imported invoices to detail rows the user already selected. It runs a five-step
 * chain with no mapping, merge or detail creation. It then links the new invoice entries to the
 * selected expense rows and appends their invoice numbers and codes to those rows.
 * configureContextFlags marks the context as a supplement and turns mapping on, replacing the
 * parent's false. afterProcessUpdateData needs two inputs: the invoice entry BOs the chain left in
 * the context, and the selection from getSelectItem. If either is empty, nothing beyond the base
 * update changes.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.InvoiceVoToInvoiceBoServiceI;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.PropBo;
import kd.fi.er.formplugin.invoicecloud.v3.writer.BillDataProvider;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 补充发票写单（非自动发票写单）
 *
 */
public class SupplementInvoiceWriteService extends NonautoInvoiceWriteService {
	
	private static final Log log = LogFactory.getLog(SupplementInvoiceWriteService.class);

    public SupplementInvoiceWriteService(BillDataProvider billDataProvider) {
        super(billDataProvider);
    }

    /**
     * The parent's configureContextFlags is not called, so both flags are set here and the mapping
     * flag becomes true.
     */
    @Override
    protected void configureContextFlags(InvoiceContext context) {
        context.setSupplement(true);
        context.setMapExpenseItem(true);
    }

    /**
     * Leaves out the before-create-invoice step the parent chain has, keeping only the duplicate
     * check, pre-handling, conversion, amount tolerance and entry creation.
     */
    @Override
    protected List<IInvoiceService> buildProcessChain(InvoiceContext context) {
        IDataModel model = context.getView().getModel();

        IInvoiceService removeDuplicateInvoiceService = createRemoveDuplicateService(context, model);
        IInvoiceService preHandleResponseService = createPreHandleService(context);
        InvoiceVoToInvoiceBoServiceI invoiceVoToInvoiceBoService = createVoToBoService(context);
        IInvoiceService offsetAmountService = createOffsetAmountService(context);
        IInvoiceService createInvoiceEntryService = createInvoiceEntryService(context, model);

        return Arrays.asList(removeDuplicateInvoiceService,
                preHandleResponseService,
                invoiceVoToInvoiceBoService,
                offsetAmountService,
                createInvoiceEntryService);
    }

    @Override
    protected void afterProcessUpdateData(IFormView view, InvoiceContext context) {
        // The base update runs before any linking work here.
        super.afterProcessUpdateData(view, context);

        IDataModel model = view.getModel();
        List<InvoiceEntryBO> invoiceEntryBOs = context.getInvoiceEntryBOs();
        // Returns early when the chain produced no invoice entries, since there is nothing to
        // link.
        if (CollectionUtils.isEmpty(invoiceEntryBOs)) {
            return;
        }

        // 拿到实际添加的发票
        Set<Long> newInvoiceIds = invoiceEntryBOs.stream().map(InvoiceEntryBO::getEntryId).collect(Collectors.toSet());
        // 拿到选中的明细数据
        List<DynamicObject> selectedItems = context.getSelectItem();
        // Without selected detail rows, no mapping is built and no expense fields are touched.
        if (CollectionUtils.isEmpty(selectedItems)) {
            return;
        }
        // 业务明细ID集合
        Set<Long> expenseIds = selectedItems.stream().map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
        // Each PropBo holds only the entry id and serial number of one new invoice, so the list
        // size equals the number of BOs.
        List<PropBo> propBos = new ArrayList<>(invoiceEntryBOs.size());
        for (InvoiceEntryBO bo : invoiceEntryBOs) {
            PropBo propBo = new PropBo();
            propBo.setInvoiceEntryId(bo.getEntryId());
            propBo.setSerialNo(bo.getSerialNo());
            propBos.add(propBo);
        }
        // 构建发票与明细的映射信息
        InvoiceUtils.buildMapinfo(model, expenseIds, propBos);
        // 回写费用明细字段（发票号码、发票链接、费用明细来源）
        refreshExpenseEntryFields(model, newInvoiceIds, expenseIds);
    }

    /**
     * Builds two comma-joined strings from the new invoice rows and appends them to every selected
     * expense row. For example, new invoices numbered 001 and 002 give "001,002", and a row
     * already holding "009" becomes "009,001,002" before the length limit is applied.
     */
    private void refreshExpenseEntryFields(IDataModel model, Set<Long> newInvoiceIds, Set<Long> expenseIds) {
        // Only invoice rows whose primary key is among the new entry ids contribute. Both joined
        // strings follow the row order of invoiceentry, so the n-th code belongs with the n-th
        // number.
        DynamicObjectCollection invoiceEntrys = model.getEntryEntity("invoiceentry");
        // 新添加发票的发票代码和发票号码
        String unionInvoiceCode = invoiceEntrys.stream().filter(entry ->
                newInvoiceIds.contains(entry.getPkValue())).map(entry ->
                entry.getString("invoicecode")).collect(Collectors.joining(","));
        String unionInvoiceNo = invoiceEntrys.stream().filter(entry ->
                newInvoiceIds.contains(entry.getPkValue())).map(entry ->
                entry.getString("invoiceno")).collect(Collectors.joining(","));

        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");
        for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
            // Rows outside the selection are skipped. rowIndex stays the true row position, which
            // the setValue calls below rely on.
            if (!expenseIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
                continue;
            }
            // 合并发票号码
            String oldInvoiceNo = (String) model.getValue("invoiceno_entry", rowIndex);
            String newInvoiceNo = appendField(oldInvoiceNo, unionInvoiceNo);
            // The limit helper is applied to the combined string, so earlier and new numbers
            // together must fit.
            model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(newInvoiceNo), rowIndex);
            // 合并发票链接
            String oldInvoiceLink = (String) model.getValue("invoicelink", rowIndex);
            String newInvoiceLink = appendField(oldInvoiceLink, unionInvoiceCode);
            // The invoicelink field receives the joined invoice codes, not the numbers, trimmed by
            // getLimitedInvoiceCode.
            model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(newInvoiceLink), rowIndex);
            // 设置明细来源为发票云
            model.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex);
        }
    }

    /**
     * StringUtils.isEmpty treats null as empty, so neither side leaves a stray comma. For example,
     * (null, "A,B") gives "A,B", ("X", "") gives "X", and ("X", "A") gives "X,A".
     */
    private String appendField(String oldStr, String newStr) {
        if (StringUtils.isEmpty(oldStr)) {
            return newStr;
        }
        if (StringUtils.isEmpty(newStr)) {
            return oldStr;
        }
        return oldStr + "," + newStr;
    }
}
