package kd.fi.er.formplugin.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Takes trip orders up into a trip reimbursement. openChooseOrder opens the order chooser (getFormId()) with the
 * orders already on the bill, the bill's applier, creator and company, the trip requests whose orders may be taken
 * and the company's "onlychoosetriporder" parameter; when the chooser closes with {"entryentity": [order rows]},
 * each chosen order not on the bill yet becomes an expense detail row ("entryentity") naming its order form, number,
 * amount and currency.
 */
public class TripReimBillUpOrdersPlugin extends AbstractFormPlugin {

    private static final String CHOOSER = "er_travel_up_order";

    /** The order chooser this page opens; its id is also the close callback's action id. */
    public String getFormId() {
        return CHOOSER;
    }

    protected void openChooseOrder() {
        DynamicObject bill = getBill();
        Long companyId = ErCommonUtils.getPk(bill.containsProperty("company") ? bill.get("company") : null);
        Object only = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("er", companyId), "onlychoosetriporder");
        String onlyChooseTripOrder = Boolean.TRUE.equals(only) || "1".equals(String.valueOf(only))
                || "true".equalsIgnoreCase(String.valueOf(only)) ? "1" : "0";
        FormShowParameter showParameter = getView() instanceof IMobileView ? new MobileFormShowParameter() : new FormShowParameter();
        showParameter.setFormId(getFormId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParam = showParameter.getCustomParams();
        customParam.put("existOrderNums", new ArrayList<>(getExistOrderNums()));
        customParam.put("applier", ErCommonUtils.getPk(bill.containsProperty("applier") ? bill.get("applier") : null));
        customParam.put("creator", ErCommonUtils.getPk(bill.containsProperty("creator") ? bill.get("creator") : null));
        customParam.put("companyId", companyId);
        customParam.put("reqbillIds", new ArrayList<>(getReqbillIds(onlyChooseTripOrder)));
        customParam.put("onlychoosetriporder", onlyChooseTripOrder);
        customParam.put("formId", bill.getDataEntityType().getName());
        showParameter.setCloseCallBack(new CloseCallBack(this, getFormId()));
        getView().showForm(showParameter);
    }

    /** The order numbers already on this page's expense detail rows. */
    protected Set<String> getExistOrderNums() {
        Set<String> orderNums = new HashSet<>(12);
        getEntryOrderNums(getView(), orderNums);
        return orderNums;
    }

    /**
     * Adds to orderNums the order numbers of the view's expense detail rows: the header-level "entryentity", or the
     * "entryentity" rows of every trip row ("tripentry"). A row carrying several orders ("X1,X2") gives each.
     */
    protected void getEntryOrderNums(IFormView view, Set<String> orderNums) {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        if (dataEntity.containsProperty("entryentity")) {
            addOrderNums(dataEntity.getDynamicObjectCollection("entryentity"), orderNums);
        } else if (dataEntity.containsProperty("tripentry")) {
            for (DynamicObject tripEntry : dataEntity.getDynamicObjectCollection("tripentry")) {
                if (tripEntry.containsProperty("entryentity")) {
                    addOrderNums(tripEntry.getDynamicObjectCollection("entryentity"), orderNums);
                }
            }
        }
    }

    private static void addOrderNums(DynamicObjectCollection rows, Set<String> orderNums) {
        for (DynamicObject row : rows) {
            if (!row.containsProperty("ordernum")) {
                return;
            }
            for (String orderNum : StringUtils.split(StringUtils.defaultString(row.getString("ordernum")), ',')) {
                if (StringUtils.isNotBlank(orderNum)) {
                    orderNums.add(orderNum.trim());
                }
            }
        }
    }

    /**
     * The trip requests this page's bill writes off (the source bill ids of its "writeoffapply" rows' links), whose
     * orders may be taken up whoever booked them; value is the "onlychoosetriporder" parameter.
     */
    protected Set<Long> getReqbillIds(Object value) {
        Set<Long> reqbillIds = new HashSet<>(2);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        if (!dataEntity.containsProperty("writeoffapply")) {
            return reqbillIds;
        }
        for (DynamicObject apply : dataEntity.getDynamicObjectCollection("writeoffapply")) {
            for (DynamicObject link : apply.getDynamicObjectCollection("writeoffapply_lk")) {
                if (link.getLong("writeoffapply_lk_sbillid") != 0L) {
                    reqbillIds.add(link.getLong("writeoffapply_lk_sbillid"));
                }
            }
        }
        return reqbillIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (!getFormId().equals(closedCallBackEvent.getActionId()) || !(closedCallBackEvent.getReturnData() instanceof Map)) {
            return;
        }
        Object chosen = ((Map<?, ?>) closedCallBackEvent.getReturnData()).get("entryentity");
        if (!(chosen instanceof Collection) || ((Collection<?>) chosen).isEmpty()) {
            return;
        }
        Set<String> existOrderNums = getExistOrderNums();
        Map<String, DynamicObject> orders = new LinkedHashMap<>();
        for (Object item : (Collection<?>) chosen) {
            DynamicObject row = (DynamicObject) item;
            String type = row.getString("type");
            Long id = ErCommonUtils.getPk(row.get("id"));
            if (StringUtils.isBlank(type) || id == null) {
                continue;
            }
            DynamicObject order = BusinessDataServiceHelper.loadSingle(id, type);
            if (order == null || StringUtils.isBlank(order.getString("ordernum"))
                    || existOrderNums.contains(order.getString("ordernum"))) {
                continue;
            }
            orders.putIfAbsent(order.getString("ordernum"), order);
        }
        for (DynamicObject order : orders.values()) {
            addOrderRow(order);
        }
    }

    /** One expense detail row for the order: its form, number, amount and (when it names one) currency. */
    private void addOrderRow(DynamicObject order) {
        IDataModel model = getModel();
        int row = model.createNewEntryRow("entryentity");
        DynamicObject detail = model.getEntryEntity("entryentity").get(row);
        model.setValue("orderformid", order.getDataEntityType().getName(), row);
        model.setValue("ordernum", order.getString("ordernum"), row);
        if (detail.containsProperty("entrycurrency") && order.containsProperty("currency") && order.get("currency") != null) {
            model.setValue("entrycurrency", ErCommonUtils.getPk(order.get("currency")), row);
        }
        BigDecimal amount = order.containsProperty("totalamount") ? order.getBigDecimal("totalamount") : null;
        if (amount != null) {
            if (detail.containsProperty("orientryamount")) {
                model.setValue("orientryamount", amount, row);
            }
            if (detail.containsProperty("entryamount")) {
                model.setValue("entryamount", amount, row);
            }
        }
    }

    /** The bill the orders go into: this page's data, or, for a page of one of its rows (no applier), the bill's page. */
    private DynamicObject getBill() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        IFormView parent = getView().getParentView();
        boolean ownApplier = dataEntity.containsProperty("applier") && dataEntity.get("applier") != null;
        if (!ownApplier && parent != null && parent.getModel() != null) {
            return parent.getModel().getDataEntity(true);
        }
        return dataEntity;
    }
}
