/*
 * Lets a user link imported invoice rows to the item rows nested under trip rows. beforeItemClick
 * validates the mapinvoice click: trips, items and invoice rows must exist, a selection is needed
 * when billkind is 0, invoicefrom 3 rows are refused, the currency must be set and the types must
 * be allowed together. itemClick then gives every trip and item row with id 0 a new id, and either
 * opens a modal mapping form or runs the relate service at once. closedCallBack passes the modal's
 * chosen item ids and invoice ids to the same service. Clicking an item row selects the invoice
 * rows already related to it.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.relate.service.InvoiceRelateHandleService;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单PC端发票插件，<br/>
 * 用于将导入的发票信息行与行程下的差旅明细进行关联。
 *
 */
public class ImportInvoiceForTripReimPCWithoutExpenseItem extends AbstractImportInvoiceNonautoPCPlugin implements RowClickEventListener {
	
	private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimPCWithoutExpenseItem.class);

	
    /**
     * Each failed check below shows a tip, cancels the click and returns.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        if (StringUtils.equals(itemKey, "mapinvoice")){
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            int tripEntryCount = tripEntry.size();
            if(tripEntryCount < 1){
                this.getView().showTipNotification(ResManager.loadKDString("请先添加行程数据。", "ImportInvoiceForTripReimPCWithoutExpenseItem_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Sums item rows across all trips. For example, trips with 0 and 2 items give 2 and
            // pass, while trips that all have no items give 0 and cancel.
            int tripInfoEntry = 0;
            for (int i = 0;i < tripEntry.size();i++){
                DynamicObjectCollection expenseEntry = ((DynamicObject)tripEntry.get(i)).getDynamicObjectCollection("entryentity");
                tripInfoEntry += expenseEntry.size();
            }
            if(tripInfoEntry < 1){
                this.getView().showTipNotification(ResManager.loadKDString("请先添加差旅明细。", "ImportInvoiceForTripReimPCWithoutExpenseItem_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            int invoiceEntryCount = this.getModel().getEntryRowCount("invoiceentry");
            if(invoiceEntryCount < 1){
                this.getView().showTipNotification(ResManager.loadKDString("请先导入发票信息。", "ImportInvoiceForTripReimPCWithoutExpenseItem_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            EntryGrid invoiceEntryGrid = (EntryGrid) this.getControl("invoiceentry");
            int[] selected = invoiceEntryGrid.getSelectRows();
            DynamicObjectCollection invoiceDobjEntry = model.getEntryEntity("invoiceentry");
            String billKind = (String)this.getModel().getValue("billkind");
            // A selection is required only when billkind is 0. With another billkind and nothing
            // selected, the empty-selection return below lets the click proceed without the
            // remaining checks.
            if(selected.length < 1 && StringUtils.equals(billKind,"0")){
                this.getView().showTipNotification(ResManager.loadKDString("请先至少选择一行发票信息，再关联费用明细。", "ImportInvoiceForTripReimPCWithoutExpenseItem_3", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Any selected row whose invoicefrom equals 3 cancels the whole click.
            for (int i = 0; i < selected.length; i++) {
                String invoicefrom = ((DynamicObject)invoiceDobjEntry.get(selected[i])).getString("invoicefrom");
                if (StringUtils.equals(invoicefrom,  "3")){
                    this.getView().showTipNotification(ResManager.loadKDString("选中发票中包含商旅发票，不能关联费用。请先取消选择商旅发票，再关联费用。", "ImportInvoiceForTripReimPCWithoutExpenseItem_4", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return ;
                }

            }

            // Without a selection there is nothing left to check, and the click proceeds.
            if(CollectionUtils.isEmpty(invoiceDobjEntry)|| selected.length == 0){
                return;
            }
            //选中发票行币种
            Set<Long> invCurrencySet = Arrays.stream(selected)
                    .mapToObj(rowIndex -> (DynamicObject) invoiceDobjEntry.get(rowIndex))
                    .map(invoiceEntry -> {
                        // A row without a currency maps to null, which the HashSet built by toSet
                        // keeps as an element.
                        DynamicObject invoiceCurrencyObj = invoiceEntry.getDynamicObject("invoicecurrency");
                        if(invoiceCurrencyObj==null){
                            return null;
                        }
                        return (Long) invoiceCurrencyObj.getPkValue();
                    })
                    .collect(Collectors.toSet());

            // Only the first element the set's iterator returns is tested. A null or 0 there
            // cancels the click.
            Iterator<Long> invIterator = invCurrencySet.iterator();
            Long invCurrency = null;
            if (invIterator.hasNext()){
                invCurrency = invIterator.next();
            }
            if(invCurrency==null || invCurrency.longValue() == 0 ){
                getView().showTipNotification(ResManager.loadKDString("选中的发票信息行币种为空，不能关联。", "ImportInvoiceForTripReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // Primary keys of the selected rows go to the inherited type check, which must accept
            // them as a group.
            List<Long> invoiceEntryIds = Arrays.stream(selected)
                    .mapToObj(index -> (Long) ((DynamicObject) invoiceDobjEntry.get(index)).getPkValue())
                    .collect(Collectors.toList());
            if (!checkIsAllowMapTripOrExpenseEntry(invoiceEntryIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选中的发票必须是同一种类型。", "ImportInvoiceForTripReimPCWithoutExpenseItem_5", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
        String itemKey = evt.getItemKey();
		if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoice") ){
            // Ids are assigned before either branch because the mapping form and the relate
            // service receive rows by id. Rows still at 0 would all share the same id.
            this.setAllTripInfoId();
            // billkind 0 opens the mapping form and 1 relates at once. Any other value does
            // nothing beyond assigning ids.
            String billKind = (String)this.getModel().getValue("billkind");
            if(StringUtils.equals(billKind,"0")){
                showTripMapInvoice();
            }else if(StringUtils.equals(billKind,"1")){
                // 根据关联逻辑，关联发票行和费用单明细行
                InvoiceRelateHandleService relateHandleService = new InvoiceRelateHandleService(getView());
                relateHandleService.handle();
            }

        }
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            if (StringUtils.equals("er_tripexpensemapinvoice", actionId)) {
                // Expects selectedTripItemIds as a list of Longs and selectedInvoiceIds as the
                // comma-joined string that showTripMapInvoice sent.
                Map<String, Object> returnMap = (Map)returnData;
                List<Long> selectedTripItemIds = (List<Long>)returnMap.get("selectedTripItemIds");
                String selectedInvoiceIdStr = (String)returnMap.get("selectedInvoiceIds");
                // Each piece is trimmed before parsing, so "11, 12" gives [11, 12]. A non-numeric
                // piece throws NumberFormatException.
                List<Long> selectedInvoiceIds = Arrays.asList(StringUtils.split(selectedInvoiceIdStr, ",")).stream()
                        .map(invoiceIdStr -> Long.parseLong(invoiceIdStr.trim()))
                        .collect(Collectors.toList());
                // Both id lists become sets, so duplicates are dropped before the service relates
                // them.
                InvoiceRelateHandleService relateHandleService = new InvoiceRelateHandleService(getView()
                        , new HashSet(selectedTripItemIds)
                        , new HashSet(selectedInvoiceIds));
                relateHandleService.handle();
            }
        }
    }

    /**
     * 将选中的发票带到行程发票映射界面
     */
    private void showTripMapInvoice() {
        // Maps type numbers to type models. On a duplicate number the first model wins, and an
        // unknown type shows an empty name.
        List<InvoiceTypeModel> invoiceTypeModels = InvoiceTypeUtils.loadInvoiceModels();
        Map<String, InvoiceTypeModel> invoiceTypeModelMap = invoiceTypeModels.stream()
                .collect(Collectors.toMap(typeModel -> typeModel.getNumber(), typeModel -> typeModel, (first, second) -> first));
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "er_tripexpensemapinvoice");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        EntryGrid invoiceEntryGrid = (EntryGrid) this.getControl("invoiceentry");
        int[] selected = invoiceEntryGrid.getSelectRows();
        DynamicObjectCollection invoiceEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        StringBuilder selectedInvoiceInfoSb = new StringBuilder();
        StringBuilder selectedInvoiceIdsSb = new StringBuilder();

        long invoiceCurrency = 0L;
        // Builds a display string and an id string from the selected rows. A row with a null or 0
        // currency shows a tip and returns before the form opens.
        for (int i = 0; i < selected.length; i++) {
            DynamicObject invoiceItem = (DynamicObject)invoiceEntry.get(selected[i]);
            String invoiceType = invoiceItem.getString("invoicetype");
            InvoiceTypeModel invoiceTypeModel = invoiceTypeModelMap.get(invoiceType);
            String name = invoiceTypeModel == null ? "" : invoiceTypeModel.getName();
            String invoiceNo = invoiceItem.getString("invoiceno");
            selectedInvoiceInfoSb.append(name);
            selectedInvoiceInfoSb.append(invoiceNo);
            selectedInvoiceInfoSb.append(", ");
            selectedInvoiceIdsSb.append(invoiceItem.getPkValue());
            selectedInvoiceIdsSb.append(",");
            //发票币种判空
            DynamicObject invoiceCurrencyObj = invoiceItem.getDynamicObject("invoicecurrency");
            if(invoiceCurrencyObj==null){
                getView().showTipNotification(ResManager.loadKDString("选中的发票信息行币种为空，不能关联。", "ImportInvoiceForTripReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]));
                return;
            }
            long selectInvCurrency = (Long)invoiceCurrencyObj.getPkValue();
            if( selectInvCurrency == 0 ){
                getView().showTipNotification(ResManager.loadKDString("选中的发票信息行币种为空，不能关联。", "ImportInvoiceForTripReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]));
                return;
            }else {
                // Every row has passed the zero check, so this keeps the first selected row's
                // currency, which is sent to the form.
                if( invoiceCurrency == 0 ){
                    invoiceCurrency = selectInvCurrency;
                }
            }
        }
        String showSelectedInvoice = selectedInvoiceInfoSb.toString();
        // Trailing separators are removed. Rows of type A numbered 1 and 2 with ids 11 and 12 give
        // "A1, A2" and "11,12".
        if (showSelectedInvoice.endsWith(", "))
            showSelectedInvoice = showSelectedInvoice.substring(0, showSelectedInvoice.length() - 2);
        String selectedInvoiceIds = selectedInvoiceIdsSb.toString();
        if (selectedInvoiceIds.endsWith(","))
            selectedInvoiceIds = selectedInvoiceIds.substring(0, selectedInvoiceIds.length() - 1);
        log.info(String.format("Send selectedInvoiceIds : %s ", selectedInvoiceIds));
        showParameter.setCustomParam("showselectedinvoice", showSelectedInvoice);
        showParameter.setCustomParam("selectedInvoiceIds", selectedInvoiceIds);
        showParameter.setCustomParam("invoiceCurrency", invoiceCurrency);
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // This action id matches the one closedCallBack checks, so the modal's result is routed
        // back there.
        showParameter.setCloseCallBack(new CloseCallBack(this, "er_tripexpensemapinvoice"));
        Map<String, Object> params = showParameter.getCustomParams();
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }
    
    /**
     * Visits every trip row and each of its item rows so all of them carry a nonzero id, then
     * writes the collection back to tripentry.
     */
    private void setAllTripInfoId() {
        DynamicObjectCollection tripEntry = this.getModel().getEntryEntity("tripentry");
        tripEntry.stream().forEach(tripItem -> {
            this.setAndGetSelectedRowEntryId(tripItem);
            DynamicObjectCollection expenseEntry = tripItem.getDynamicObjectCollection("entryentity");
            expenseEntry.stream().forEach(expenseItem -> this.setAndGetSelectedRowEntryId(expenseItem));
        });
        this.getModel().setValue("tripentry", tripEntry);
    }

    /**
     * A row whose key is 0 gets a new id, generated for this form's entity id and set in place.
     * Other rows keep their key, and either way the id is returned.
     */
    private Long setAndGetSelectedRowEntryId(DynamicObject entryEntity) {
        Long entryId = (Long) entryEntity.getPkValue();
        if (java.util.Objects.equals(entryId, Long.valueOf(0L))) {
            entryId = ORM.create().genLongId(getView().getEntityId());
            entryEntity.set("id", entryId);
        }
        return entryId;
    }
    
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();//获取原始事件源
        if(source instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) source;
            String entryKey = grid.getEntryKey();//获取分录名称信息
            int[] rowIndexs = grid.getSelectRows();//获取事件行的值
            // Reacts only to the trip bill's expense entry grid with a non-null selection, and
            // selects the invoice rows related to the clicked item.
            if(StringUtils.equals(entryKey, BillOfInvoice.TripReimburseBill.getExpenseEntryEntityName()) && rowIndexs != null ){
                //自动选中关联的发票行
                RelateExpenseOrTripItemAndInvoiceUtil.selectedRelateInvoiceEntryByClickExpenseEntry(getView(), BillOfInvoice.TripReimburseBill);
            }
        }
    }

}
