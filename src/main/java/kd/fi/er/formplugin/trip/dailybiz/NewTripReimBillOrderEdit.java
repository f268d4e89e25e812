/*
 * Keeps the order entry of a trip reimbursement bill in step with its trip and detail rows, and
 * opens linked documents from hyperlink cells. beforeDeleteRow collects the order numbers linked
 * to the detail rows being deleted and stores them in ActionLocalCache under a shared key.
 * afterDeleteRow reads that list back, removes the matching orderentry rows and recomputes
 * monthsettleamount. The two events therefore have to run as a pair within one action.
 * hyperLinkClick opens order bills or the linked trip request bill, depending on the clicked
 * field.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.web.TripReimburseBillEdit;

public class NewTripReimBillOrderEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    private static Log logger = LogFactory.getLog(TripReimburseBillEdit.class);

    /**
     * Cache key written by beforeDeleteRow and read by afterDeleteRow within the same action.
     */
    private static final String DELETE_ENTRYENTITY_ORDERNUMS = "DELETE_ENTRYENTITY_ORDERNUMS";

    @Override
    public void registerListener(EventObject e) {
        // Each grid is registered only if it exists on the form, so the plugin also works on
        // layouts that lack one of them.
        EntryGrid orderEntryControl = this.getControl("orderentry");
        if (orderEntryControl != null){
            orderEntryControl.addHyperClickListener(this);
        }
        EntryGrid entryentity = this.getControl("entryentity");
        if(entryentity != null){
            entryentity.addHyperClickListener(this);
        }
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // 记录需要删除的订单号
        // 1.拿到删除行对应的明细id
        // 2.找出关联这些明细的订单号;
        // 3.在afterDeleteRow中删除订单的时候进行删除。
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        int[] rowIndexs = e.getRowIndexs();
        List<String> deleteOrderNumS = new ArrayList<>(rowIndexs.length);
        Set<Long> detailids = new HashSet(16);
        // Order rows point to details through entryentityid, which holds the detail's primary key.
        // A number is added once for every linked order row, so the list may repeat numbers.
        DynamicObjectCollection orderEntrys = model.getEntryEntity("orderentry");
        switch (entryName){
            case "entryentity":
                // 行程单据明细
                for (int rowIndex : rowIndexs) {
                    DynamicObject entryentity = model.getEntryRowEntity(entryName, rowIndex);
                    Long detailid = ErCommonUtils.getPk(entryentity);
                    detailids.add(detailid);
                }
                for (DynamicObject orderEntry : orderEntrys) {
                    if (detailids.contains(orderEntry.getLong("entryentityid"))) {
                        String ordernum = orderEntry.getString("ordernumber");
                        deleteOrderNumS.add(ordernum);
                    }
                }
                // The list is stored even when empty, replacing any list left by an earlier delete
                // in the same action.
                ActionLocalCache.get().put(DELETE_ENTRYENTITY_ORDERNUMS,deleteOrderNumS);
                break;
            case "tripentry":
                // 行程单
                for (int rowIndex : rowIndexs) {
                    DynamicObject tripentry = model.getEntryRowEntity(entryName, rowIndex);
                    DynamicObjectCollection dynamicObjectCollection = tripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryentity : dynamicObjectCollection) {
                        Long detailid = ErCommonUtils.getPk(entryentity);
                        detailids.add(detailid);
                    }
                }
                for (DynamicObject orderEntry : orderEntrys) {
                    if (detailids.contains(orderEntry.getLong("entryentityid"))) {
                        String ordernum = orderEntry.getString("ordernumber");
                        deleteOrderNumS.add(ordernum);
                    }
                }
                ActionLocalCache.get().put(DELETE_ENTRYENTITY_ORDERNUMS, deleteOrderNumS);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName){
            case "entryentity":
            case "tripentry":
                IDataModel model = this.getModel();
                // Falls back to an empty list when nothing was stored, in which case only the
                // amount is recomputed.
                List<String> deleteOrderNumS = (List<String>)ActionLocalCache.get().getDefaultIfNull(DELETE_ENTRYENTITY_ORDERNUMS, new ArrayList<>());
                if(deleteOrderNumS.size()>0) {
                    // 将订单相关的也给干掉
                    List<Integer> needDeleteRows = new ArrayList<>();
                    DynamicObjectCollection orderEntries = model.getEntryEntity("orderentry");
                    // Rows are matched by order number rather than by detail id. Every order row
                    // carrying a collected number is removed, even one linked to a surviving
                    // detail.
                    for (int i = 0; i < orderEntries.size(); i++) {
                        DynamicObject orderEntry = (DynamicObject) orderEntries.get(i);
                        String ordernumber = orderEntry.getString("ordernumber");
                        if (deleteOrderNumS.contains(ordernumber)) {
                            needDeleteRows.add(i);
                        }
                    }
                    // All indices are gathered first and deleted in one call, so row positions do
                    // not shift while the loop is still scanning.
                    model.deleteEntryRows("orderentry", needDeleteRows.stream().mapToInt(Integer::intValue).toArray());
                }

                // 重新设置月结金额
                BigDecimal monthSettleAmount = BigDecimal.ZERO;
                DynamicObjectCollection tripentrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
                for (DynamicObject tripentry : tripentrys) {
                    DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryentity : entryentitys) {
                        if ("2".equals(entryentity.getString("settlementtype"))) {
                            monthSettleAmount = monthSettleAmount.add(entryentity.getBigDecimal("entryappamount"));
                        }
                    }
                }
                model.setValue("monthsettleamount", monthSettleAmount);
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int rowIndex = e.getRowIndex();
        IDataModel model = this.getModel();
        switch (fieldName){
            case "ordernums":
                // The detail is found from the current rows of the two grids, not from the event's
                // rowIndex. Every order row linked to that detail is opened, one call each.
                int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject entry = (DynamicObject) model.getEntryEntity("tripentry").get(tripIndex);
                DynamicObject entryentity = (DynamicObject) entry.getDynamicObjectCollection("entryentity").get(entryIndex);
                Long detailid = ErCommonUtils.getPk(entryentity);
                DynamicObjectCollection orderEntrys = model.getEntryEntity("orderentry");
                for (DynamicObject orderEntry : orderEntrys) {
                    if(null != detailid && detailid.equals(orderEntry.getLong("entryentityid"))){
                        String ordernum = orderEntry.getString("ordernumber");
                        String orderformid = orderEntry.getString("oorderformid");
                        TripCommonUtil.openOrderBill(ordernum,orderformid,this.getView());
                    }
                }
                break;
            case "oabillnum":
                // 申请单编号
                String oabillnum = (String) model.getValue("oabillnum", rowIndex);
                // The request bill is found by billno; if none matches, nothing opens.
                DynamicObject applyBill  = QueryServiceHelper.queryOne("er_tripreqbill_inter", "id",new QFilter[]{new QFilter("billno", "=", oabillnum)});
                String formNumber = "er_tripreqbill_inter";
                if(applyBill != null) {
                    ShowPageUtils.openLinkedForm(applyBill.getLong("id"), formNumber, this.getView());
                }
                break;
            case "ordernumber":
                // Here the event's own row index picks the order row.
                DynamicObject orderEntry = model.getEntryRowEntity("orderentry",rowIndex);
                String ordernum = orderEntry.getString("ordernumber");
                String orderformid = orderEntry.getString("oorderformid");
                TripCommonUtil.openOrderBill(ordernum,orderformid,this.getView());
                break;
            default:
                break;
        }
    }
}
