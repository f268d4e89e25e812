/*
 * Extends the base order-selection plugin for the mobile trip reimbursement pages. A click on
 * btn_chooseorder opens the order chooser. When the chooser form closes, the plugin adjusts
 * invoice and entry labels depending on billkind. Order numbers that are already used are
 * collected from this view and, for billkind "0", from the other trip rows of the parent bill.
 * Request bill ids are taken from the parent's write-off links instead of the base lookup.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.trip.dailybiz.TripReimBillUpOrdersPlugin;

import org.apache.commons.lang.StringUtils;

public class TripReimChooseOrderMobilePlugin extends TripReimBillUpOrdersPlugin {

    private static Log logger = LogFactory.getLog(TripReimChooseOrderMobilePlugin.class);
    private static String FORM_ID = "er_travel_up_mobileorder";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers btn_chooseorder so click() receives it in addition to the listeners registered
        // by the base class.
        addClickListeners("btn_chooseorder");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only btn_chooseorder is handled here. The base click() is not called, so no other key is
        // acted on in this plugin.
        if ("btn_chooseorder".equals(key)) {
            openChooseOrder();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Runs only when the closed form's action id is FORM_ID. Each billkind branch then reacts
        // only to non-empty return data, so a chooser closed with nothing selected changes no
        // labels.
        if (FORM_ID.equals(closedCallBackEvent.getActionId())) {
            // The first branch needs both a MobileBillView and billkind "1". Any other view or
            // billkind falls through to the billkind "0" check, whatever the view type.
            if(getView() instanceof MobileBillView && "1".equals(getModel().getValue("billkind"))){
                Map<String, Object> map = (Map<String, Object>)closedCallBackEvent.getReturnData();
                if(map != null && map.size()>0){
                    InvoicePluginUtils.updateInvoiceLabel(getView());
                    // After orders are imported, the done label is hidden and both delete labels
                    // are shown, leaving the entry list in its normal non-edit state.
                    getView().setVisible(false,"lab_entry_done");
                    getView().setVisible(true,"lab_entry_delete");
                    getView().setVisible(true,"lab_delete_invoice");
                }
            }else if("0".equals(getModel().getValue("billkind"))){
                Map<String, Object> map = (Map<String, Object>)closedCallBackEvent.getReturnData();
                if(map != null && map.size()>0){
                    getView().setVisible(Boolean.TRUE,"labelap_edit");
                }
            }

        }
    }

    @Override
    public String getFormId() {
        return FORM_ID;
    }

    @Override
    protected Set<String> getExistOrderNums() {
        // The result is a set, so an order number found in several rows is returned once.
        Set<String> ordernums = new HashSet<>(12);
        getEntryOrderNums(this.getView(), ordernums);
        IFormView formView = getView().getParentView();
        // Sibling trip rows are scanned only when a parent view exists and billkind is "0";
        // otherwise only this view's own order numbers are returned.
        if (formView != null && "0".equals(getModel().getValue("billkind"))) {
            DynamicObjectCollection tripEntryCollction = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            Object ind = getView().getFormShowParameter().getCustomParam("index");
            int index = 0;
            if(ind != null){
                // The custom param "index" marks the parent trip row being edited here; that row
                // is skipped because its orders were already read from this view.
                index = Integer.parseInt(ind.toString());
            }

            for (int i = 0; i < tripEntryCollction.size(); i++) {
                // With no index param, index stays 0 but ind is null, so no row is skipped. With
                // index "2", row 2 is skipped and rows 0, 1 and 3 onward are read.
                if (index == i && ind!= null) {
                    continue;
                }
                tripEntryCollction.get(i).getDynamicObjectCollection("entryentity").stream().forEach(n -> {
                    // Blank order numbers are ignored, so empty entries never land in the set.
                    if (StringUtils.isNotBlank(n.getString("ordernum"))) {
                        ordernums.add(n.getString("ordernum"));
                    }
                });
            }
        }
        return ordernums;
    }

    @Override
    protected Set<Long> getReqbillIds(Object value) {
        Set<Long> reqbillIds = new HashSet<>(2);
        // Only for value "1", a mobile bill view and billkind "0" are the ids read from the parent
        // bill. Every other case is answered by the base implementation.
        if ("1".equals(value) && getView() instanceof MobileBillView  && "0".equals(getModel().getValue("billkind"))) {
            // Walks each writeoffapply row and its writeoffapply_lk sub-rows, collecting
            // writeoffapply_lk_sbillid into a set so that repeated ids count once.
            getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply")
                    .forEach(e -> e.getDynamicObjectCollection("writeoffapply_lk")
                            .forEach(m -> reqbillIds.add(m.getLong("writeoffapply_lk_sbillid"))));
            return reqbillIds;
        }
        return super.getReqbillIds(value);
    }


}
