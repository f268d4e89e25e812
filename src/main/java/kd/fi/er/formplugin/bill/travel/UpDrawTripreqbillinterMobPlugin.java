/*
 * Lists international travel requisitions on mobile so they can be picked as upstream source bills
 * for the parent form. initialize attaches two list listeners. Before each page is packaged, one
 * loads a destination-city map for that page's ids. While cells are packaged, the other shows that
 * text in the "rfrom" column. initialize also narrows the list with a filter built from the parent
 * bill and hides requisitions already referenced in the parent's "writeoffapply" rows. A "confrim"
 * click is checked in beforeClick, then click returns the selected rows to the parent and closes.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 类描述：
 * @Description:上游单据差旅申请单（国际差旅）列表
 */
public class UpDrawTripreqbillinterMobPlugin extends AbstractMobListPlugin implements ITripReqBillService {

    /**
     * Cache keyed by bill primary key. It is replaced before each page is packaged and read while
     * that page's cells are formatted, so it only holds the current page's rows.
     */
    private Map<Object, String> billCityMap = new HashMap(32);

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        if (billList != null) {

            // Runs before cell formatting, so the map is filled for exactly the rows about to be
            // shown.
            billList.addBeforePackageDataListener((event) -> {
                List<Object> ids = event.getPageData().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
                billCityMap = TripReqAndReimburseUtil.queryToCity("er_tripreqbill_inter", ids);
            });

            billList.addPackageDataListener((event) -> {
                // Only the "rfrom" column is reformatted. When a row has no entry or an empty
                // string, the column keeps its own value.
                if ("rfrom".equals(event.getColKey())) {//去向栏显示格式
                    String mulCity = billCityMap.get(event.getRowData().getPkValue());
                    if (StringUtils.isNotEmpty(mulCity)) {
                        event.setFormatValue(mulCity);
                    }
                }
            });

            IFormView view = this.getView();
            // The parent view is fetched without plugins; with no parent, no filter is added at
            // all.
            IFormView pview = view.getParentViewNoPlugin();
            if (pview != null) {
                // A null filter means no restriction, so the exclusion of already-linked
                // requisitions is skipped as well.
                QFilter filter = tripReqSelectBillSetFilter(pview.getModel().getDataEntity(true));
                if (filter != null) {
                    // Entry rows with an empty sourceapplybillid are dropped before parsing; for
                    // example, rows "101" and "" give [101], so requisition 101 is hidden from the
                    // list.
                    List<Long> existIds = pview.getModel().getEntryEntity("writeoffapply").stream()
                            .filter(r -> StringUtils.isNotEmpty(r.getString("sourceapplybillid")))
                            .map(r -> Long.valueOf(r.getString("sourceapplybillid")))
                            .collect(Collectors.toList());
                    // An empty "not in" list is not added, so with no linked rows only the service
                    // filter applies.
                    if (existIds.size() > 0) {
                        filter.and("id", "not in", existIds);
                    }
                    // Placed among the data-permission filters so it applies to every page load of
                    // the list.
                    billList.getDataPermQFilters().add(filter);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("confrim", "vectorap", "applyvectorap");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        // Only confirmation is guarded; the other buttons go straight to click.
        if (!"confrim".equals(control.getKey()))
            return;

        // A non-blank warning cancels the click, so click never runs and nothing is returned to
        // the parent.
        String warningStr = getNotUsedOrderWarningStrByReq(getView());
        if (StringUtils.isNotBlank(warningStr)) {
            evt.setCancel(true);
            this.getView().showTipNotification(warningStr);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Button source = (Button) e.getSource();
        String key = source.getKey();
        BillList billList = (BillList) this.getControl("billlistap");
        HashMap returnParam;
        switch (key) {
            case "confrim":
                // With no selection the view still closes, but no data is returned to the parent.
                if (CollectionUtils.isNotEmpty(billList.getSelectedRows())) {
                    returnParam = new HashMap(4);
                    returnParam.put("er_tripreqbill_inter", billList.getSelectedRows());
                    this.getView().returnDataToParent(returnParam);
                }
                this.getView().close();
                break;
            case "vectorap":
                this.getView().close();
                break;
            case "applyvectorap":
                // Uses the focused row, not the selection; with no focused row nothing opens.
                Object pkId = billList.getFocusRowPkId();
                if (pkId != null) {
                    MobileBillShowParameter formShowParameter = new MobileBillShowParameter();
                    formShowParameter.setFormId("er_tripreq_inter_approval");
                    formShowParameter.setPkId(pkId);
                    // Opened floating in VIEW status, so the approval form cannot be edited.
                    formShowParameter.setBillStatus(BillOperationStatus.VIEW);
                    formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                    this.getView().showForm(formShowParameter);
                }
                break;
            default:
                break;
        }

    }


}
