/*
 * Keeps the travel reimbursement bill's header expense item and happen date in step with its
 * two-level entries: tripentry rows, each holding entryentity detail rows. It also fills new
 * detail rows from header values, works out each detail row's quota-control department, and
 * registers F7 filters on the detail expense item, cost department and cost company fields. PC and
 * mobile views are handled apart: PC code addresses a detail cell by a (detail row, trip row)
 * pair, mobile code by a single row index. A copy-row operation sets a thread-cache flag in
 * beforeDoOperation, which afterAddRow reads to skip filling the expense item.
 */
package kd.fi.er.formplugin.web;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 新行程报销单多费用类别插件
 */
public class TripReimMulitExpensePlugin extends AbstractBillPlugIn {

    /**
     * Registers the three F7 filters at view setup. On PC the expense item and cost company
     * filters are skipped when either entry is empty or has no current row, so whether they exist
     * depends on model state at registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setTravelExpenseItemF7Filter();
        setTravelCostDeptF7Filter();
        setTravelCostCompanyF7Filter();
    }

    /**
     * True for any view that is not an IMobileView, so isMobView below is always its exact
     * complement.
     */
    private boolean isPCView() {
        boolean isPCView = false;
        IFormView view = getView();
        if (!(view instanceof IMobileView)) {
            isPCView = true;
        }
        return isPCView;
    }

    private boolean isMobView() {
        boolean isMobView = false;
        IFormView view = getView();
        if (view instanceof IMobileView) {
            isMobView = true;
        }
        return isMobView;
    }

    /**
     * Limits cost company choices by the detail row's cost department and the bill's company; no
     * listener is added unless both values are set.
     */
    private void setTravelCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = (BasedataEdit) getControl("travelcostcompany");
        if (costCompanyF7 == null) {
            return;
        }
        DynamicObject costDept = null;
        if (isPCView()) {
            int tripRowCount = getModel().getEntryRowCount("tripentry");
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            if (tripRowCount < 1 || entryRowCount < 1) {
                return;
            }
            int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
            int entryIndex = getModel().getEntryCurrentRowIndex("entryentity");
            if (tripIndex < 0 || entryIndex < 0) {
                return;
            }
            // On PC the department comes from the current detail row under the current trip row;
            // on mobile it always comes from row 0.
            costDept = (DynamicObject) getModel().getValue("travelcostdept", entryIndex, tripIndex);
        } else {
            costDept = (DynamicObject) getModel().getValue("travelcostdept", 0);
        }
        Object company = getModel().getValue("company");
        if (costDept != null && company != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
    }

    /**
     * 费用归属部门过滤
     */
    private void setTravelCostDeptF7Filter() {
        BasedataEdit costDeptF7 = (BasedataEdit) getControl("travelcostdept");
        if (costDeptF7 != null) {
            IDataModel model = null;
            // Mobile forms read the parent view's model, so the filter is built from the bill that
            // opened this form rather than from the mobile form itself.
            if (isPCView()) {
                model = getModel();
            } else {
                model = getView().getParentView().getModel();
            }

            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener;
            // The er_tripitem_edit_mb form hands the listener its whole view instead of a model.
            if ("er_tripitem_edit_mb".equals(getView().getEntityId())) {
                beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(getView());
            } else {
                beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(model);
            }
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    private void setTravelExpenseItemF7Filter() {
        BasedataEdit expenseitemF7 = (BasedataEdit) getControl("travelexpenseitem");
        if (expenseitemF7 != null) {
            // The entity number tells the listener which bill type to filter for; it defaults to
            // this view's own entity.
            String number = this.getView().getEntityId();
            if (isPCView()) {
                // 分录无数据或无当前行时不注册监听
                int tripRowCount = getModel().getEntryRowCount("tripentry");
                int entryRowCount = getModel().getEntryRowCount("entryentity");
                if (tripRowCount < 1 || entryRowCount < 1) {
                    return;
                }
                int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
                int entryIndex = getModel().getEntryCurrentRowIndex("entryentity");
                if (tripIndex < 0 || entryIndex < 0) {
                    return;
                }
            } else {
                if (isMobView()) {
                    IFormView view = getView();
                    // A mobile form view takes the number from its parent view, while a mobile
                    // bill view keeps its own; any other mobile view keeps the default.
                    if (view instanceof MobileFormView) {
                        number = view.getParentView().getEntityId();
                    } else if (view instanceof MobileBillView) {
                        number = view.getEntityId();
                    }

                }
            }
            expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "travelcostdept"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //单费用时，头部费用项必填
        BasedataEdit headExpenseItemF7 = (BasedataEdit) getControl("headexpenseitem");
        // Boolean.FALSE.equals treats a null flag like multi-expense, so the header item stays
        // optional until the flag is explicitly false.
        if (headExpenseItemF7 != null && Boolean.FALSE.equals(getModel().getValue("ismultiexpitem"))) {
            headExpenseItemF7.setMustInput(true);
        }
        if (isPCView()) {
            // 按费用项和费用归属部门计算各明细行的控费部门
            for (int rowindex = 0; rowindex < getModel().getEntryRowCount("entryentity"); rowindex++) {
                Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) getModel().getValue("travelexpenseitem", rowindex, 0), (DynamicObject) getModel().getValue("travelcostdept", rowindex, 0), getModel());
                getModel().setValue("travelquotactldept", quotaDeptId, rowindex, 0);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set supplies the new value and row, so a change that
        // touches several rows acts on the first row alone.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowindex = e.getChangeSet()[0].getRowIndex();

        switch (propName) {
            case "ismultiexpitem":
                BasedataEdit headExpenseItemF7 = (BasedataEdit) getControl("headexpenseitem");
                //切换到单费用时，总头部费用项必填
                if (Boolean.FALSE.equals(newValue)) {
                    DynamicObject bill = getModel().getDataEntity(true);
                    DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");
                    Date headhappendate = bill.getDate("headhappendate");

                    //表体费用项、发生日期设为与头部一致
                    setTripEntryColumn("tripexpenseitem", headexpenseitem);
                    setTripEntryColumn("triphappendate", headhappendate);
                    setTrip2EntryColumn("travelexpenseitem", headexpenseitem);
                    setTrip2EntryColumn("travelhappendate", headhappendate);

                    headExpenseItemF7.setMustInput(true);
                    return;
                }
                if (Boolean.TRUE.equals(newValue)) {
                    headExpenseItemF7.setMustInput(false);
                }
                break;
            case "headexpenseitem":
                //表体费用项设为与头部费用项一致
                setTripEntryColumn("tripexpenseitem", newValue);
                setTrip2EntryColumn("travelexpenseitem", newValue);
                break;

            case "headhappendate":
                //表体行程发生日期设为与头部一致
                setTripEntryColumn("triphappendate", newValue);
                setTrip2EntryColumn("travelhappendate", newValue);
                break;

            case "travelexpenseitem":
                //如果表体费用项修改的是第1行数据，就把头部费用项设置为新值
                if (rowindex == 0 && isPCView()) {
                    // The init bracket keeps this write from firing the headexpenseitem case,
                    // which would copy the value over every detail row; updateView then refreshes
                    // the control by hand. No break follows, so control falls into the cost
                    // department case and the quota department is recomputed.
                    getModel().beginInit();
                    getModel().setValue("headexpenseitem", newValue);
                    getModel().endInit();
                    getView().updateView("headexpenseitem");
                }
            // Reached by cost department changes and by fall-through from the travelexpenseitem
            // case, since both values decide the quota-control department.
            case "travelcostdept":
                if (isPCView()) {
                    // On PC the parent index is the current tripentry row, so the edited detail
                    // row is taken to sit under that trip row.
                    int tripRowIndex = getModel().getEntryCurrentRowIndex("tripentry");
                    //费用归属部门发生变化时，同步到控费部门
                    Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) getModel().getValue("travelexpenseitem", rowindex, tripRowIndex), (DynamicObject) getModel().getValue("travelcostdept", rowindex, tripRowIndex), getModel());
                    getModel().setValue("travelquotactldept", quotaDeptId, rowindex, tripRowIndex);
                } else {
                    //费用归属部门发生变化时，同步到控费部门
                    Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) getModel().getValue("travelexpenseitem", rowindex), (DynamicObject) getModel().getValue("travelcostdept", rowindex), getModel());
                    getModel().setValue("travelquotactldept", quotaCtrlDeptId, rowindex);

                    // 费用归属部门发生变化时，费用归属公司跟着变化
                    // 更改费用归属公司
                    if (propName.equals("travelcostdept") && newValue != null) {
                        DynamicObject costDept = (DynamicObject) newValue;
                        DynamicObject company = (DynamicObject) getModel().getValue("company");
                        DynamicObject costCompany = (DynamicObject) getModel().getValue("travelcostcompany", rowindex);
                        CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);

                        // The cost company becomes the accounting org the helper derives from the
                        // new department, the row's current cost company and the bill company.
                        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
                        getModel().setValue("travelcostcompany", costCompanyId, rowindex);
                    }
                }
                break;
            // A detail row's start date seeds its happen date only while the happen date is empty,
            // so a date already entered is kept; clearing the start date changes nothing.
            case "trip2startdate": //明细行发生日期
                Date startDate = (Date) newValue;
                if (startDate == null) {
                    return;
                }
                if (isPCView()) {
                    int tripRowIndex = getModel().getEntryCurrentRowIndex("tripentry");
                    if (getModel().getValue("travelhappendate", rowindex, tripRowIndex) == null) {
                        getModel().setValue("travelhappendate", startDate, rowindex, tripRowIndex);
                    }
                } else {
                    if (getModel().getValue("travelhappendate", rowindex) == null) {
                        getModel().setValue("travelhappendate", startDate, rowindex);
                    }
                }
                break;
            case "expenseitem":
                //费用项影响发票信息过滤
                ChangeData[] valueSet = e.getChangeSet();
                Object propValue = valueSet[0].getNewValue();
                // The new expense item drives the invoice over-check setting for that row, with 0
                // as the extra index argument.
                InvoiceUtils.setOverCheckByExpenseItem(getModel(), propValue, valueSet[0].getRowIndex(), 0, true);
            default:
                break;
        }
    }

    /**
     * Writes one value into a tripentry column on every trip row; nothing happens when there are
     * no trip rows.
     */
    private void setTripEntryColumn(String columnName, Object data) {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripEntrys == null || tripEntrys.isEmpty()) {
            return;
        }
        for (int i = 0; i < tripEntrys.size(); i++) {
            model.setValue(columnName, data, i);
        }
    }

    /**
     * Writes one value into an entryentity column on every detail row of every trip row,
     * addressing each cell as (detail row j, trip row i).
     */
    private void setTrip2EntryColumn(String columnName, Object data) {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripEntrys == null || tripEntrys.isEmpty()) {
            return;
        }
        for (int i = 0; i < tripEntrys.size(); i++) {
            DynamicObject tripEntry = (DynamicObject) tripEntrys.get(i);
            DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
            // Trip rows with no detail rows are skipped rather than ending the loop.
            if (entryEntrys == null || entryEntrys.size() <= 0) {
                continue;
            }
            for (int j = 0; j < entryEntrys.size(); j++) {
                model.setValue(columnName, data, j, i);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        // Only new detail rows are filled; other entries are ignored.
        if (StringUtils.equals(name, "entryentity")) {
            IDataModel model = getModel();
            DynamicObject bill = model.getDataEntity(true);
            DynamicObject costcompany = bill.getDynamicObject("costcompany");
            DynamicObject costdept = bill.getDynamicObject("costdept");
            Date headhappendate = bill.getDate("headhappendate");
            DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");

            //设置费用归属部门、头部费用项、发生日期为头部值
            int tripRowIndex = model.getEntryCurrentRowIndex("tripentry");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // Boolean.valueOf yields false when no flag is cached, so an ordinary add fills the
            // expense item.
            Boolean isCopy = Boolean.valueOf((String) ThreadCache.get("copyentryentityrow"));
            this.getPageCache().remove("copyentryentityrow");
            Boolean ismultiexpite = false;
            // The multi-expense flag stays false when the bill has no ismultiexpitem property.
            if (model.getProperty("ismultiexpitem") != null) {
                ismultiexpite = (Boolean) model.getValue("ismultiexpitem");
            }
            for (RowDataEntity row : rowDataEntities) {
                int rowIndex = row.getRowIndex();
                model.setValue("travelcostcompany", costcompany, rowIndex, tripRowIndex);
                model.setValue("travelcostdept", costdept, rowIndex, tripRowIndex);
                model.setValue("travelhappendate", headhappendate, rowIndex, tripRowIndex);

                //复制时不需填充费用项数据、多费用下不需填充费用项数据
                if (!isCopy && !ismultiexpite) {
                    model.setValue("travelexpenseitem", headexpenseitem, rowIndex, tripRowIndex);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Flags the current thread so the afterAddRow run by this copy leaves the copied expense
        // item in place.
        if (StringUtils.equals(operateKey, "copyentryentityrow")) {
            ThreadCache.put("copyentryentityrow", "true");
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        Boolean ismultiexpite = false;
        if (getModel().getProperty("ismultiexpitem") != null) {
            ismultiexpite = (Boolean) getModel().getValue("ismultiexpitem");
        }
        // In multi-expense mode, deleting a detail row resets the header expense item to the first
        // detail row of the first trip row. This is done inside an init bracket with a manual
        // refresh, as in propertyChanged.
        if (ismultiexpite && "entryentity".equals(e.getEntryProp().getName())) {
            getModel().beginInit();
            getModel().setValue("headexpenseitem", getModel().getValue("travelexpenseitem", 0, 0));
            getModel().endInit();
            getView().updateView("headexpenseitem");
        }
    }
}
