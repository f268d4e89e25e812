package kd.fi.er.formplugin.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * What a bill made by copying another keeps of it.
 */
public class DataCopyUtils {

    /**
     * A copied bill is a new bill: it comes from no source bill ("sourcebillid"), has cleared no loans
     * ("checkloanamount" 0) and its expense rows carry no invoices ("invoiceno_entry", "invoiceno_ext").
     */
    public static void handleData(IDataModel model, IFormView view) {
        if (model.getProperty("sourcebillid") != null) {
            model.setValue("sourcebillid", null);
        }
        if (model.getProperty("checkloanamount") != null) {
            model.setValue("checkloanamount", BigDecimal.ZERO);
        }
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                for (String field : new String[]{"invoiceno_entry", "invoiceno_ext"}) {
                    if (row.containsProperty(field)) {
                        row.set(field, null);
                    }
                }
            }
        }
    }

    /** A copied bill's payees are not paid yet: each row's paid amount ("accpayedamount") is 0 and all it receives is unpaid. */
    public static void processAccountEntryafterCopyBill(IDataModel model, IFormView view) {
        if (model.getProperty("accpayedamount") == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            model.setValue("accpayedamount", BigDecimal.ZERO, i);
            if (model.getProperty("accnotpayamount") != null) {
                model.setValue("accnotpayamount", model.getValue("receiveamount", i), i);
            }
        }
    }

    /**
     * Keeps what a new bill started from (its company, currency and applier ids, as a JSON object in the page
     * cache under "originvalue"), so later changes can be told from it.
     */
    public static void setOriginValue(IFormView view) {
        IDataModel model = view.getModel();
        com.alibaba.fastjson.JSONObject origin = new com.alibaba.fastjson.JSONObject(true);
        for (String field : new String[]{"company", "currency", "applier"}) {
            if (model.getProperty(field) != null) {
                origin.put(field, kd.fi.er.business.utils.ErCommonUtils.getPk(model.getValue(field)));
            }
        }
        view.getPageCache().put("originvalue", origin.toJSONString());
    }
}
