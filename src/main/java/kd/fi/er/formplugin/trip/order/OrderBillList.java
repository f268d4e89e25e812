/*
 * Abstract base for order list plugins that turns two hyperlink columns into navigation. Clicking
 * oabillnum opens the source application bill, and clicking reimbursenum opens the reimbursement
 * bill; both open in view mode on a new main tab. Subclasses supply getEntity, which maps the
 * list's bill form id to the order entity queried through ErDaoFactory, and getHasRight, which
 * decides whether setHasRight(true) is passed to the opened form. The filter container hooks only
 * delegate to ShowCompanyListPlugin.
 */
package kd.fi.er.formplugin.trip.order;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.formplugin.daily.ShowCompanyListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 订单列表基类
 */

public abstract class OrderBillList extends ShowCompanyListPlugin {

    /**
     * These names serve both as the hyperlink field names that are compared and as the fields read
     * from the order.
     */
    private static final String OABILLNUM = "oabillnum";
    private static final String REIMBURSENUM = "reimbursenum";
    private static final String REIMBILLFORMID = "reimbillformid";
    private static final String OABILLFORMID = "oabillformid";


    /**
     * Receives the list's bill form id and returns the order entity id. That id is used for the
     * DAO lookups and for the vehicle and meal fallbacks.
     */
    public abstract String getEntity(final String entityId);

    @Override
    public void filterContainerInit(final FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

        /**
         * 单据列表超链接点击：打开订单关联的申请单或报销单。
         *
         * @param args 超链接点击参数
         */
        @Override
        public void billListHyperLinkClick(final HyperLinkClickArgs args) {
            final HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
            if (OABILLNUM.equals(hyperLinkClickEvent.getFieldName())) {
                // Cancels the default hyperlink behaviour so that only the navigation below runs,
                // even when nothing is found.
                args.setCancel(true);

                IListView view = (IListView) this.getView();
                ListSelectedRow currenctRow = (ListSelectedRow) view.getCurrentSelectedRowInfo();
                // 获取PK
                final Object pk = currenctRow.getPrimaryKeyValue();
                // With no current row key, the click does nothing.
                if (pk == null){
                    return;
                }

                // 根据PK查询单号
                ListShowParameter ForshowParameter = (ListShowParameter) view.getFormShowParameter();
                String entity = ForshowParameter.getBillFormId();
                entity = getEntity(entity);

                IErDao dao = ErDaoFactory.getInstance(entity);
                DynamicObject order = dao.queryOne("oabillnum, oabillformid", pk);

                // 打开单据
                if (order == null) {
                    args.setCancel(true);
                    return;
                }
                String billno = order.getString(OABILLNUM);
                if (StringUtils.isBlank(billno)) {
                    args.setCancel(true);
                    return;
                }

                // Starts from the form recorded on the order, or er_tripreqbill when none is
                // recorded.
                String openFormId = "er_tripreqbill";
                if (StringUtils.isNotBlank(order.getString(OABILLFORMID))){
                    openFormId = order.getString(OABILLFORMID);
                }

                // 按单号依次在各类申请单中查找来源单据
                QFilter qFilter = new QFilter("billno", "=", billno);

                QFilter[] qFilters = new QFilter[] {qFilter};
                dao = ErDaoFactory.getInstance(openFormId);
                DynamicObject sourceObject = dao.queryOne("id", qFilters);

                // Fallback chain, where the first match wins and openFormId tracks the form it was
                // found in: er_tripreqbill, then er_tripreqbill_inter, then er_dailyvehiclebill
                // (vehicle orders only), then er_mealapplication_bill (meal orders only), and
                // finally er_dailyapplybill. For example, a meal order with no recorded form whose
                // number is missing from both trip request forms is next searched in
                // er_mealapplication_bill.
                if (sourceObject == null) {
                    // 申请单
                    openFormId = "er_tripreqbill";
                    dao = ErDaoFactory.getInstance(openFormId);
                    sourceObject = dao.queryOne("id", qFilters);
                }

                if (sourceObject == null) {
                    openFormId = "er_tripreqbill_inter";
                    dao = ErDaoFactory.getInstance(openFormId);
                    sourceObject = dao.queryOne("id", qFilters);
                }

                if (sourceObject == null && "er_vehiclebill".equals(entity)) {
                    //日常用车单
                    openFormId = "er_dailyvehiclebill";
                    dao = ErDaoFactory.getInstance(openFormId);
                    sourceObject = dao.queryOne("id", qFilters);
                }
                // 用餐/补餐申请单
                if (sourceObject == null && "er_mealbill".equals(entity)) {
                    openFormId = "er_mealapplication_bill";
                    dao = ErDaoFactory.getInstance(openFormId);
                    sourceObject = dao.queryOne("id", qFilters);
                }
                //日常申请单
                if (sourceObject == null) {
                    openFormId = "er_dailyapplybill";
                    dao = ErDaoFactory.getInstance(openFormId);
                    sourceObject = dao.queryOne("id", qFilters);
                }
                // If no form holds the bill number, nothing opens, because the default link action
                // was already cancelled.
                if (sourceObject != null) {
                    // 查询到申请单
                    final String id = sourceObject.getString("id");

                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId(openFormId);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
                    // The tab caption is the display name of the form where the bill was found.
                    parameter.setCaption(MetadataServiceHelper.getDataEntityType(openFormId).getDisplayName().getLocaleValue());
                    parameter.setStatus(OperationStatus.VIEW);
                    parameter.setPkId(id);

                    if (this.getHasRight()) {
                        parameter.setHasRight(true);
                    }

                    this.getView().showForm(parameter);
                }
            }

            // Checked separately rather than with else. A click matches only one field name, so
            // only one branch runs.
            if (REIMBURSENUM.equals(hyperLinkClickEvent.getFieldName())) {
                args.setCancel(true);

                IListView view = (IListView) this.getView();
                ListSelectedRow currenctRow = (ListSelectedRow) view.getCurrentSelectedRowInfo();
                // 获取PK
                final Object pk = currenctRow.getPrimaryKeyValue();
                if (pk == null){
                    return;
                }

                // 根据PK查询单号
                ListShowParameter ForshowParameter = (ListShowParameter) view.getFormShowParameter();
                String entity = ForshowParameter.getBillFormId();
                entity = getEntity(entity);

                // 需要取数的字段
                final String selectFields = "reimbursenum,reimbillformid";

                IErDao dao = ErDaoFactory.getInstance(entity);
                // Reads the reimbursement bill number and its form id from the order by primary
                // key.
                DynamicObject order =  dao.queryOne (selectFields,pk);
                if (order == null) {
                    args.setCancel(true);
                    return;
                }

                // 打开单据
                String billNo = order.getString(REIMBURSENUM);
                if (StringUtils.isBlank(billNo)) {
                    args.setCancel(true);
                    return;
                }

                // 查询到对应的报销单
                DynamicObject reimbursebill = null;
                String formId = "er_tripreimbursebill";
                String reimbillformid = order.getString(REIMBILLFORMID);
                // A blank or er_tripreimbursebill form id queries er_tripreimbursebill and also
                // reads billkind. Any other recorded form is queried by bill number for its id
                // only.
                if ("er_tripreimbursebill".equals(reimbillformid) || StringUtils.isBlank(reimbillformid)) {
                    reimbursebill = QueryServiceHelper.queryOne(formId, "id,billkind",
                            new QFilter[]{ new QFilter("billno", "=", billNo) });
                } else if (StringUtils.isNotBlank(reimbillformid)) {
                    formId = reimbillformid;
                    reimbursebill = QueryServiceHelper.queryOne(formId, "id",
                            new QFilter[]{ new QFilter("billno", "=", billNo) });
                }

                if (null != reimbursebill) {
                    // 查询到报销单
                    BillShowParameter parameter = new BillShowParameter();

                    // For er_tripreimbursebill, billkind 1 opens the er_tripreimbill_grid form and
                    // any other value opens er_tripreimbursebill, using the same primary key.
                    if ("er_tripreimbursebill".equals(formId)) {
                        // 按 billkind 决定打开的表单
                        int billkind = reimbursebill.getInt("billkind");
                        if (billkind == 1) {
                            parameter.setFormId("er_tripreimbill_grid");
                        } else {
                            parameter.setFormId("er_tripreimbursebill");
                        }
                    } else {
                        parameter.setFormId(formId);
                    }

                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
                    parameter.setPkId(reimbursebill.getLong("id"));
                    parameter.setStatus(OperationStatus.VIEW);

                    if (this.getHasRight()) {
                        parameter.setHasRight(true);
                    }

                    this.getView().showForm(parameter);
                }
            }
        }

    /**
     * Implemented by subclasses; when it returns true, both opened forms get setHasRight(true).
     */
    protected abstract boolean getHasRight();
}
