/*
 * Mobile list of daily loan bills restricted to those the current user applied for, created, or
 * appears in as a project owner. Instead of the standard bill page, opening a row or pressing
 * buttoninfo opens a floating tabbed form, er_dlbill_tabap or er_dlbill_tabap_inh. Either way the
 * bill id, form id and status go in custom parameters, and the caption is taken from the
 * er_dailyloanbill_mob form config.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;

public class ErOverdueDailyLoanListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(ErOverdueDailyLoanListPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"buttoninfo"});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The three conditions are OR-ed, so a row matching any of them is listed.
        QFilter basicFilter = new QFilter("applier", "=", userId);
        basicFilter.or("creator", "=", userId).or(new QFilter("projectower.FBASEDATAID_id", "in",
                Collections.singletonList(userId)));
        // Clears the special data-permission filter and adds this user filter as a custom one
        // instead.
        e.setSpecialDataPermQFilter(null);
        e.addCustomQFilter(basicFilter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("buttoninfo".equals(key)) {
            MobileListView mobileListView = (MobileListView) getView();
            ListSelectedRowCollection list = mobileListView.getSelectedRows();
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("FormId", "er_dailyloanbill_mob");
            // The detail form opens in audit status, with the mobile toolbar hidden through the
            // hiddenmtoolbarap flag.
            customParam.put("Status", BillOperationStatus.AUDIT.getValue());
            customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
            // Uses the first selected row's primary key, or 0 when nothing is selected or the
            // selection is null.
            customParam.put("billId", list != null && !list.isEmpty()? list.get(0).getPrimaryKeyValue(): Long.valueOf(0L));
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.setAppId("exp");
            formShowParameter.setCustomParams(customParam);
            formShowParameter.setFormId("er_dlbill_tabap_inh");
            formShowParameter.setCaption(FormMetadataCache.getFormConfig("er_dailyloanbill_mob").getCaption().getLocaleValue());
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        Map<String, Object> customParam = new HashMap<>();
        // Moves the bill id from the show parameter into the custom parameters and clears pkId.
        // The original status and page id are passed along, while the show parameter's own status
        // is forced to AUDIT.
        Long billId = (Long) billShowParameter.getPkId();
        customParam.put("FormId", "er_dailyloanbill_mob");
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("billId", billId);
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_dlbill_tabap");
        formShowParameter.setCaption(FormMetadataCache.getFormConfig("er_dailyloanbill_mob").getCaption().getLocaleValue());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setAppId("exp");
        e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
        getView().showForm(formShowParameter);
    }
}
