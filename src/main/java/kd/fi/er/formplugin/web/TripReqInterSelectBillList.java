/*
 * Filters and guards a list used to pick trip requisition bills for the bill open in the parent
 * page. setFilter drops the special data-permission filter and adds whatever filter
 * tripReqSelectBillSetFilter builds from the parent bill's data. Every way of choosing (OK button,
 * row click, double click, hyperlink) asks getNotUsedOrderWarningStrByReq for a warning. When the
 * warning is not blank, the action is cancelled and the text shown as a tip.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;

import org.apache.commons.lang.StringUtils;

public class TripReqInterSelectBillList extends AbstractListPlugin implements ITripReqBillService {

    @Override
    public void setFilter(SetFilterEvent e) {
        e.setSpecialDataPermQFilter(null);
        IFormView view = this.getView();
        // The parent view is looked up without plugins by the parent page id; with no parent view
        // or model, only the permission filter is cleared.
        IFormView pView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (pView != null && pView.getModel() != null) {
            IDataModel pModel = pView.getModel();
            QFilter filter = this.tripReqSelectBillSetFilter(pModel.getDataEntity(true));
            if (filter != null) {
                e.addCustomQFilter(filter);
            }
        }
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is registered so beforeClick can block confirmation.
        this.addClickListeners(new String[]{"btnok"});
    }

    public void beforeClick(BeforeClickEvent args) {
        super.beforeClick(args);
        String warningStr = this.getNotUsedOrderWarningStrByReq(this.getView());
        if (StringUtils.isNotBlank(warningStr)) {
            args.setCancel(true);
            this.getView().showTipNotification(warningStr);
        }

    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String warningStr = this.getNotUsedOrderWarningStrByReq(this.getView());
        if (StringUtils.isNotBlank(warningStr)) {
            args.setCancel(true);
            this.getView().showTipNotification(warningStr);
        }
    }

    /**
     * Row clicks and double clicks run the same check, so a warning blocks every path to choosing
     * a row.
     */
    public void listRowClick(ListRowClickEvent args) {
        super.listRowClick(args);
        String warningStr = this.getNotUsedOrderWarningStrByReq(this.getView());
        if (StringUtils.isNotBlank(warningStr)) {
            args.setCancel(true);
            this.getView().showTipNotification(warningStr);
        }
    }

    public void listRowDoubleClick(ListRowClickEvent args) {
        super.listRowDoubleClick(args);
        String warningStr = this.getNotUsedOrderWarningStrByReq(this.getView());
        if (StringUtils.isNotBlank(warningStr)) {
            args.setCancel(true);
            this.getView().showTipNotification(warningStr);
        }
    }
}
