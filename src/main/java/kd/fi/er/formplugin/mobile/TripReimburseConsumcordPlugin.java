package kd.fi.er.formplugin.mobile;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * The trip expense items a mobile trip reimbursement adds its expense rows from.
 */
public class TripReimburseConsumcordPlugin {

    private static final String TRIP_EXPENSE_ITEM = "er_tripexpenseitem";

    /**
     * Opens the single-select list of the trip expense items usable by the company, with the given custom
     * parameters; the picked rows come back to the plugin under the action id.
     */
    public static void openTripExpneseF7SelectView(Object plugin, IFormView view, Map<String, Object> customParam,
                                                   Long companyId, String actionId) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(TRIP_EXPENSE_ITEM, false);
        List<QFilter> filters = Lists.newArrayList();
        if (companyId != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(TRIP_EXPENSE_ITEM, companyId));
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(filters, (String) null));
        listShowParameter.setCustomParams(customParam);
        listShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(listShowParameter);
    }
}
