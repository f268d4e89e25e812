/*
 * Removes invoice rows tied to air-ticket orders when trip or detail rows are deleted.
 * beforeDeleteRow picks the deleted rows' order numbers according to billkind and entry. It looks
 * them up in er_planebill and stores each ticket number joined with its order type in a
 * thread-local set. afterDeleteRow deletes invoiceentry rows whose invoiceno plus ordertype is in
 * that set, then clears the thread-local. The page-cache flag allowdeleteinvoice is set only while
 * those rows are deleted.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IMobileView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

public class TripBusinessTravelInvoicePlugin extends AbsDeleteServiceFeeFormPlugin {

    /**
     * Per-thread handoff from beforeDeleteRow to afterDeleteRow. Each element is ticketnum
     * followed directly by ordertype.
     */
    private static ThreadLocal<Set> invoiceNums = new ThreadLocal<>();

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        String kind = (String) getModel().getValue("billkind");
        boolean isMob = getView() instanceof IMobileView;
        Set<String> orderNumAndType = null;
        DynamicObjectCollection tripCollection = getModel().getDataEntity(true).getDynamicObjectCollection("tripEntry");
        // Kind "0" with a trip row deletion takes every detail under each deleted trip row.
        if(("0".equalsIgnoreCase(kind)) && "tripentry".equalsIgnoreCase(entryName)){
            orderNumAndType = getInvoicePlaneOrders(tripCollection, e.getRowIndexs());
        }else if(("0".equalsIgnoreCase(kind)) && "entryentity".equalsIgnoreCase(entryName)){
            // Kind "0" with a detail deletion reads details from the currently selected trip row.
            DynamicObjectCollection entryEntitys = ((DynamicObject) tripCollection.get(getModel().getEntryCurrentRowIndex("tripentry"))).getDynamicObjectCollection("entryentity");
            List orders = new ArrayList<>(1);
            for (int i : e.getRowIndexs()) {
                orders.add(((DynamicObject) entryEntitys.get(i)).getString("orderNum"));
            }
            orderNumAndType = getBusinessTravelInvoiceNums(orders);
        }else if(("1".equalsIgnoreCase(kind)) && "entryentity".equalsIgnoreCase(entryName)){
            // Kind "1" always reads details from the first trip row.
            DynamicObjectCollection entryEntitys = ((DynamicObject) tripCollection.get(0)).getDynamicObjectCollection("entryentity");
            int[] rows = e.getRowIndexs();
            List orders = new ArrayList<>(rows.length);
            for (int row : rows) {
                DynamicObject m = (DynamicObject) entryEntitys.get(row);
                if(StringUtils.isNotBlank(m.getString("ordernum"))) {
                    orders.add(m.getString("orderNum"));
                }
            }
            orderNumAndType = getBusinessTravelInvoiceNums(orders);
        }
        // Any set left from an earlier event on this thread is cleared; a new set is stored only
        // when one of the branches above ran.
        invoiceNums.remove();
        if(orderNumAndType != null) {
            invoiceNums.set(orderNumAndType);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        String kind = (String) getModel().getValue("billkind");
        if (("0".equalsIgnoreCase(kind) && ("tripentry".equalsIgnoreCase(entryName) || "entryentity".equalsIgnoreCase(entryName))) ||
                ("1".equalsIgnoreCase(kind) && "entryentity".equalsIgnoreCase(entryName))) {
            // A missing or empty set is cleared and the method returns, so nothing is deleted.
            if(invoiceNums.get() == null || invoiceNums.get().size() == 0){
                invoiceNums.remove();
                return;
            }
            DynamicObjectCollection invoiceEntry = getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
            Set<Integer> deleteInvoice = new HashSet<>(4);
            for (int i = 0; i < invoiceEntry.size(); i++) {
                DynamicObject invoice = (DynamicObject) invoiceEntry.get(i);
                // The key is built the same way as in getBusinessTravelInvoiceNums: ticket "123"
                // with type "1" gives "1231".
                if(invoiceNums.get().contains(invoice.getString("invoiceno")+invoice.getString("ordertype"))) {
                    deleteInvoice.add(i);
                }
            }
            // Cleared before deleting, so the set never outlives this event.
            invoiceNums.remove();
            if(deleteInvoice.size() > 0) {
                // The flag is present only for the duration of this one deleteEntryRows call.
                getView().getPageCache().put("allowdeleteinvoice", "true");
                getModel().deleteEntryRows("invoiceentry", deleteInvoice.stream().mapToInt(m -> m).toArray());
                getView().getPageCache().remove("allowdeleteinvoice");
            }
        }
    }

    /**
     * 取出需要删除的机票发票号
     * @param tripCollection 行程单分录
     * @param tripEntryIndexs 行程单删除索引
     * @return 票号与订单类型拼接后的集合
     */
    private Set<String> getInvoicePlaneOrders(DynamicObjectCollection tripCollection,int[] tripEntryIndexs){
        List<String> list = new ArrayList<>(4);
        for (int index : tripEntryIndexs) {
            DynamicObjectCollection entryCollection = ((DynamicObject) tripCollection.get(index)).getDynamicObjectCollection("entryentity");
            List orders = entryCollection.stream().filter(m -> StringUtils.isNotBlank(m.getString("ordernum"))).map(n -> n.getString("orderNum")).collect(Collectors.toList());
            list.addAll(orders);
        }
        return getBusinessTravelInvoiceNums(list);
    }

    /**
     * Queries er_planebill for rows whose ordernum is in the list and returns ticketnum plus
     * ordertype for each. The result is empty when no row matches.
     */
    private Set<String> getBusinessTravelInvoiceNums(List<String> list) {
        Set<String> orderNumAndTypes = new HashSet<>(2);
        DynamicObjectCollection delOrders = QueryServiceHelper.query("er_planebill", "ticketnum, ordertype", new QFilter[]{new QFilter("ordernum", "in", list)});
        for (DynamicObject d : delOrders) {
            orderNumAndTypes.add(d.getString("ticketnum") + d.getString("ordertype"));
        }
        return orderNumAndTypes;
    }
}
