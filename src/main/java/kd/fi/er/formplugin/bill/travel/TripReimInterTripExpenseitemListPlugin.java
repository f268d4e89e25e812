/*
 * Shows a mobile list of trip expense items for the user to pick one. Values in the icon column
 * are turned into full icon addresses as rows are packaged. When the list is opened with a mobile
 * show parameter, the opener's serialized QFilter limits the rows. Tapping a card returns the
 * selected item's primary key to the parent and closes the list.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 行程费用项目移动端选择列表插件
 */
public class TripReimInterTripExpenseitemListPlugin extends AbstractMobListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        BillList billlistap = this.getControl("billlistap");
        billlistap.addPackageDataListener((PackageDataEvent dataEvent) -> {
            // Only the expense item icon column is changed. Its first formatted string is resolved
            // against the client context path, unless it is empty or already starts with "http".
            if ("expenseitemiconmob".equals(dataEvent.getColKey()) && dataEvent.getFormatValue() != null) {
                String formatValue = ((String[])((String[])dataEvent.getFormatValue()))[0];
                if (StringUtils.isNotEmpty(formatValue) && !formatValue.startsWith("http")) {
                    formatValue = TripReqAndReimburseUtil.getTripItemIcon(RequestContext.get().getClientFullContextPath(), formatValue);
                    dataEvent.setFormatValue(new String[]{formatValue});
                }
            }

        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("cardtripitem");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = (FormShowParameter)this.getView().getFormShowParameter();
        // The filter is applied only for mobile show parameters; it is read from the "qFilter"
        // custom parameter.
        if(formShowParameter instanceof MobileFormShowParameter){
            BillList list = (BillList)this.getControl("billlistap");
            String filterStr = (String)this.getView().getFormShowParameter().getCustomParam("qFilter");
            QFilter filter = QFilter.fromSerializedString(filterStr);
            list.setFilter(filter);

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Container source = (Container)evt.getSource();
        String key = source.getKey();
        BillList billList = this.getControl("billlistap");
        if ("cardtripitem".equals(key)) {
            // The primary key of the current row is returned under "selectedId" before the view
            // closes.
            Object id = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            Map<String, Object> returnParam = new HashMap<>(16);
            returnParam.put("selectedId", id);
            this.getView().returnDataToParent(returnParam);
            this.getView().close();
        }
    }
}
