/*
 * Handles the first edit of an invoice on a trip reimbursement. It passes the selected invoice row
 * index to the opened form, and on close it writes each returned field value back into the model
 * at the returned row index.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;

import org.apache.commons.collections4.MapUtils;

/**
 * 发票第一次编辑的处理器
 */
public class NewTripReimFirstEditInvoiceHandler extends AbstractReimSelectInvoiceHandler {

    public NewTripReimFirstEditInvoiceHandler(FireAction action) {
        super(action);
    }

    @Override
    public Map<String, Object> getOpenFormCustomParams() {
        Map<String, Object> map = new HashMap<>();
        //获取选中发票的行
        EntryGrid control = this.getView().getControl("invoiceentry");
        int[] selectRows = control.getSelectRows();
        // Only the first selected row is sent; with no selection the map stays empty.
        if (selectRows.length > 0) {
            //选中发票行
            int selectRow = selectRows[0];
            map.put("selectInvoiceIndex", selectRow);
        }
        return map;
    }

    @Override
    public void executeCloseCallBackAction(Object returnData) {
        // 返回数据包含 editParams 与 selectIndex
        Map<String, Object> dataMap = (Map) returnData;
        // A null or empty result writes nothing to the model.
        if (MapUtils.isEmpty(dataMap)) {
            return;
        }
        // selectIndex must be an Integer, and editParams must be present, or the cast or the loop
        // fails.
        int selectIndex = (Integer) dataMap.get("selectIndex");
        Map<String,Object> editParams = (Map<String, Object>) dataMap.get("editParams");
        for (Map.Entry<String, Object> entry : editParams.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            IDataModel model = this.getView().getModel();
            // Each key is a field name set on that row, so {"selectIndex":2,"editParams":{"k":v}}
            // sets k to v on row 2.
            model.setValue(key, value, selectIndex);
        }
    }
}
