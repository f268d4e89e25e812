/*
 * Shows one expense row of one trip on a mobile trip reimbursement bill. On creation it reads the
 * "tripIndex" and "index" parameters and goes up two parent views to reach the bill model. It
 * copies the bill header and then the chosen expense row into this form, and sets the icon and
 * invoice-number label. It shows "balancedistance" only when a matching trip standard has limit
 * control, and it takes the budget fields from the immediate parent view. Clicking the invoice
 * label gathers the serial numbers of the invoices linked to this row and opens the invoice list.
 */
package kd.fi.er.formplugin.bill;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripreimburseApproval;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.commons.lang3.StringUtils;

public class TripreimburseEntryEntitylMobPlugin extends AbstractFormPlugin implements ITripreimburseApproval {
    // 预算相关的字段
    private static Set<String> budgetFields = new HashSet<>(Arrays.asList("showbudget", "tripbudgetdisplay", "budgetmsgcontrol"));

    @Override
    public void registerListener(EventObject e) {
        // 给控件添加单击事件监听
        this.addClickListeners("vectorap", "invoicenolabel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // Both parameters are cast to Integer and unboxed, so the opener must pass them as
        // integers; a missing one throws a NullPointerException.
        int index = (Integer)view.getFormShowParameter().getCustomParam("index");
        int tripIndex  = (Integer)view.getFormShowParameter().getCustomParam("tripIndex");
        // The bill model is two views up: this form's parent, and then that parent's own parent
        // page. All row lookups and the visibility check read from that outer model.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        String ppPageId = parentView.getFormShowParameter().getParentPageId();
        IFormView ppView = (IFormView)parentView.getViewNoPlugin(ppPageId);
        IDataModel ppModel = ppView.getModel();
        // The header values are applied first and the selected row second, so the row's values are
        // set after the header's.
        setSubViewVal(view, ppModel.getDataEntity());
        DynamicObjectCollection tripentrys = ((DynamicObject)ppModel.getDataEntity(true)).getDynamicObjectCollection("tripentry");
        DynamicObject entry = null;
        // If either index is out of range, entry stays null. The form then keeps only header
        // values, and setVisible hides "balancedistance".
        if(tripentrys.getRowCount() > tripIndex){
            DynamicObject tripentry = (DynamicObject) tripentrys.get(tripIndex);
            DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
            if(entrys.size() > index){
                entry = (DynamicObject) entrys.get(index);
                setSubViewVal(view, entry);
            }
        }

        // 设置图标
        DynamicObject expenseitem = (DynamicObject) getModel().getValue("expenseitem");
        if(expenseitem!=null){
            String iconUrl = expenseitem.getString("expenseitemiconmob");
            // An empty context path is passed. The leading-slash step below then makes the URL
            // root-relative: "img/a.png" becomes "/img/a.png".
            iconUrl = TripReqAndReimburseUtil.getTripItemIcon("", iconUrl);
            Image image = getControl("imageap");
            if(StringUtils.isNotEmpty(iconUrl) && image!=null){
                iconUrl = iconUrl.startsWith("/") ? iconUrl : "/" + iconUrl;
                image.setUrl(iconUrl);
            }
        }
        // 设置发票号
        Label label = getControl("invoicenolabel");
        if(label!=null){
            label.setText((String)getModel().getValue("invoiceno_entry"));
        }

        // Passes the bill model, so company and billstatus come from the outer bill. The row comes
        // from the lookup above.
        setVisible(ppModel, entry);
        // 给预算相关的字段赋值
        IDataModel pmodel = parentView.getModel();
        for (String field : budgetFields) {
            this.getModel().setValue(field, pmodel.getValue(field));
        }
    }


    /**
     * Decides whether "balancedistance" is shown. Every condition must hold: the company enables
     * trip standards, the control level is not "0", billstatus is A, B, C or D, a row was found,
     * its expense item has attribute "8", and a matched standard has limitcontrol true for the
     * same expense item. If company is null, the level stays "0" and the field is hidden.
     */
    private void setVisible(IDataModel model, DynamicObject entry) {
        boolean rowBalaceDistanceVisible = false;
        Object company = model.getValue("company");
        boolean openTripStand = false;
        String tripstandcontype = "0";
        if(company!=null){
            openTripStand = SystemParamterUtil.isEnableTripStandard(ErCommonUtils.getPk(company));//是否启用了差旅标准
            ControlMethodEnum controlMethodEnum = SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(company));
            if (controlMethodEnum != null) {
                tripstandcontype = controlMethodEnum.getValue();
            }
        }
        if(openTripStand && !"0".equals(tripstandcontype)){
            if(("A".equals(model.getValue("billstatus")) || "B".equals(model.getValue("billstatus")) || "C".equals(model.getValue("billstatus")) || "D".equals(model.getValue("billstatus")))
                    && (entry != null)){
                DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
                if(tripExpenseItem!=null&& "8".equals(tripExpenseItem.getString("attribute"))){
                    ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(tripExpenseItem.getString("attribute"));
                    if (tripStandControlService != null) {
                        DetailEntryDynamicObjectWrapper entryWrapper = new DetailEntryDynamicObjectWrapper(entry);
                        Map<Long, DynamicObject> tripStandMap = tripStandControlService.matchingTripStands(entryWrapper);
                        if (tripStandMap != null && !tripStandMap.isEmpty()) {
                            // Stops at the first qualifying standard. Any single match is enough
                            // to show the field.
                            for (Iterator iterator = tripStandMap.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<Long, DynamicObject> map = (Map.Entry)iterator.next();
                                DynamicObject value = (DynamicObject)map.getValue();
                                // containsProperty skips standards that lack a limitcontrol field.
                                // The primary keys are compared as strings, so equal ids still
                                // match if their boxed types differ.
                                if (value != null && value.containsProperty("limitcontrol")
                                        && Boolean.TRUE.equals(value.getBoolean("limitcontrol"))
                                        && value.getDynamicObject("tripexpenseitem") != null && tripExpenseItem!=null
                                        && String.valueOf(tripExpenseItem.getPkValue()).equals(String.valueOf(value.getDynamicObject("tripexpenseitem").getPkValue())) ) {
                                    rowBalaceDistanceVisible = true;
                                    break;
                                }
                            }
                        }

                    }
                }
            }
        }
        this.getView().setVisible(Boolean.valueOf(rowBalaceDistanceVisible), new String[]{"balancedistance"});
    }

    @Override
    public void click(EventObject evt) {

        if (evt.getSource() instanceof Control) {
            Control ctl = (Control) evt.getSource();
            String key = ctl.getKey();
            // Only the invoice label has a branch here. Clicks on any other control fall through
            // with no effect.
            if (StringUtils.equals(key,"invoicenolabel")) {
                IFormView view = this.getView();
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                String ppPageId = parentView.getFormShowParameter().getParentPageId();
                IFormView ppView = (IFormView)parentView.getViewNoPlugin(ppPageId);
                IDataModel ppModel = ppView.getModel();

                String val = (String) getModel().getValue("invoiceno_entry");
                // A row with an empty invoice number opens nothing.
                if(StringUtils.isNotEmpty(val)){
                    Object id = getModel().getValue("id");
                    // Follows the bill's "invoiceandexpense" link rows from this row's id to
                    // invoice entry ids. For example, with links (10→1), (10→2) and (11→3) and id
                    // 10, the list is [1, 2].
                    List<Long> list = ppModel.getEntryEntity("invoiceandexpense").stream()
                            .filter(d->id.equals(d.getLong("expenseentryid")))
                            .map(m->m.getLong("invoiceentryid"))
                            .collect(Collectors.toList());
                    DynamicObjectCollection invoiceHeadEntryDOs = ppModel.getEntryEntity("invoiceentry");
                    // Keeps only invoice entries whose key is in that list. Their serial numbers
                    // are collected into a set, so duplicate serials collapse to one.
                    Set<String> serials = invoiceHeadEntryDOs.stream()
                            .filter(n->list.contains(n.getPkValue())).map(n->n.getString("serialno")).collect(Collectors.toSet());
                    // The invoice-cloud configuration is chosen by the bill's cost company. Its
                    // invoice org id goes into the request.
                    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(ppModel.getValue("costcompany")));
                    Map<String, Object> param=new HashMap<>();
                    // Marks the request as coming from mobile rather than PC.
                    param.put("isPc",false);
                    param.put("serialNos",serials);
                    param.put("invoiceOrgId",config.getInvoiceOrgId());
                    InvoiceSwitchService.getInstanceService().baseShowInvoiceList(this.getView(), param);
                }
            }
        }
    }

}
