/*
 * Lets the user pick loan bills for the parent form's clearloanentry rows. setFilter builds the
 * list filter from the parent's applier, companies, org, currency and existing clearloanentry
 * rows. Confirm returns the selected rows and closes, and the detail and bill-number controls open
 * the current bill read-only. getParamFilter and getRuleDataScopeFilter are protected, so
 * subclasses can change the range rule or the bill scope.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class UpDrawLoanMobList extends AbstractMobListPlugin implements SetFilterListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin as the list's set-filter listener is what makes the list call
        // setFilter below.
        BillList list =(BillList) this.getControl("billlistap");
        list.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("detailinfo", "confirm", "cardflex_billno");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // Sources other than buttons and containers leave the key empty and fall to the default
        // branch.
        String clickName = "";
        if(e.getSource() instanceof  Button){
            clickName = ((Button)e.getSource()).getKey();
        }
        else if(e.getSource() instanceof  Container){
           clickName = ((Container)e.getSource()).getKey();
        }

        BillList billList = (BillList)this.getControl("billlistap");
        switch (clickName) {
            case "detailinfo":
            case "cardflex_billno":
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                if(selectedRow != null){
                    // Opens the current row in er_dailyloanbill_mob as a floating view-only form;
                    // nothing opens when no row is current.
                    BaseShowParameter parameter = new BaseShowParameter();
                    parameter.setPkId(selectedRow.getPrimaryKeyValue());
                    parameter.setFormId("er_dailyloanbill_mob");
                    parameter.setStatus(OperationStatus.VIEW);
                    parameter.getOpenStyle().setShowType(ShowType.Floating);
                    this.getView().showForm(parameter);
                }
                break;
            case "confirm":
                // Rows go back under key er_dailyloanbill only when something is selected, but the
                // list closes either way, so confirming with no selection returns no data.
                if(CollectionUtils.isNotEmpty(billList.getSelectedRows())){
                    Map<String, Object> returnParam = new HashMap(16);
                    returnParam.put("er_dailyloanbill", billList.getSelectedRows());
                    this.getView().returnDataToParent(returnParam);
                }
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 按父单据信息设置可选借款单的过滤条件。
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        IFormView parentView = this.getView().getParentView();
        // Without a parent view no custom filter is added and the event's filters stay as they
        // were.
        if(parentView !=null){
            IDataModel parentModel = parentView.getModel();
            DynamicObject applier = (DynamicObject)parentModel.getValue("applier");
            // 查询已选条目
            List<Long> selectedProjEntryIDs =
                parentModel.getEntryEntity("clearloanentry")
                    .stream()
                    .map(r -> r.getLong("reqaccountentryid"))
                    .collect(Collectors.toList());
            // 排除已选条目
            QFilter selectedEntryQfilter = new QFilter("expenseentryentity.id", "not in", selectedProjEntryIDs);
            DynamicObject company = (DynamicObject) parentModel.getValue("company");
            DynamicObject costcompany = (DynamicObject) parentModel.getValue("costcompany");
            DynamicObject org = (DynamicObject) parentModel.getValue("org");
            DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
            // 币种
            if(currency != null && currency.getPkValue() != null && (Long)currency.getPkValue() != 0){
                selectedEntryQfilter.and(new QFilter("currency", "=", currency.getPkValue()));
            }
            // 参数配置
            QFilter qFilter = getParamFilter(ErCommonUtils.getPk(applier),
                ErCommonUtils.getPk(company),
                ErCommonUtils.getPk(costcompany),
                ErCommonUtils.getPk(org));

            // The range and scope filters are added only when non-null, so a subclass returning
            // null from either hook drops that condition.
            Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);

            QFilter scopeFilter = getRuleDataScopeFilter();
            Optional.ofNullable(scopeFilter).ifPresent(selectedEntryQfilter::and);
            // Clearing the special data-permission filter leaves the custom filter built here as
            // the list's restriction.
            e.setSpecialDataPermQFilter(null);
            e.addCustomQFilter(selectedEntryQfilter);
        }
    }

    protected QFilter getRuleDataScopeFilter(){
        // Only bills with status G and isadvance "0" that still have an expense entry with
        // positive orgiexpebalanceamount are offered.
        return  new QFilter("billstatus", "=", "G")
            .and(new QFilter("isadvance", "=","0"))
            .and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", 0));
    }

    protected QFilter getParamFilter(Object applierId, Object companyID, Object costCompany,Object orgID) {

        Long comId;
        // The company key may arrive as Integer or Long and is widened to Long for the range
        // lookup; a null key stays null.
        if(companyID instanceof Integer){
            comId = ((Integer)companyID).longValue();
        }
        else{
            comId = (Long)companyID;
        }
        String  range =  SystemParamterUtil.getLoanDrawRange(comId);
        // Ranges "0" and "1" match on company or cost company and also require the parent's
        // applier to be the bill's applier or in projectower; any other range matches only org,
        // with no applier condition.
        if ("0".equals(range)) {
            // 公司
            return new QFilter("company", "=",  comId).and(new QFilter("applier", "=",  applierId)
                .or(new QFilter("projectower.FBASEDATAID_id", "in", applierId)));
        } else if ("1".equals(range)) {
            // 成本公司
            return new QFilter("costcompany", "=", costCompany).and(new QFilter("applier", "=",  applierId)
                .or(new QFilter("projectower.FBASEDATAID_id", "in", applierId)));
        } else {
            // 申请单位
            return new QFilter("org", "=", orgID);
        }

    }
}
