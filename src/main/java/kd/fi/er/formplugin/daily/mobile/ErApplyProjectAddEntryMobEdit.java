/*
 * Edits one expense entry of an apply bill on mobile, opened from a parent bill view. On creation
 * and after each added row, it copies the parent's counterparty type and unit into the entry. In
 * head-unit mode the copy goes to every row; otherwise it goes to this form, from the parent row
 * given by "index". When the entry's cost company changes and the parent company's parameter
 * selects cost-company mode, the counterparty unit is cleared if it cannot be used by the new cost
 * company. A static helper splits a tax-inclusive amount into tax and untaxed amount.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 申请单费用分录移动端界面插件类
 */
public class ErApplyProjectAddEntryMobEdit extends AbstractMobBillPlugIn implements  ClickListener {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only a change of entrycostcompany starts the unit check; every other property change
        // returns here.
        if (!"entrycostcompany".equals(propName)) {
            return;
        }

        IFormView parentView = this.getView().getParentViewNoPlugin();
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        if (parentModel == null) {
            return;
        }
        DynamicObject headCompany = (DynamicObject)parentModel.getValue("company");
        if(null == headCompany) {
            return;
        }
        String type = SystemParamterUtil.getPublicCurrentUnit((Long)headCompany.getPkValue());
        // Any parameter value other than "1" leaves the unit untouched.
        if(!"1".equals(type)) {// 成本公司
            return;
        }

        // Only the first change in the set is examined, so a batch change over several rows checks
        // a single row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject entryWlUnit = (DynamicObject) getModel().getValue("entrywlunit", rowIndex);
        if ((null == entryWlUnit)) {
            return;
        }
        String unitType = (String) getModel().getValue("entrywltype", rowIndex);
        if (StringUtils.isBlank(unitType)) {
            return;
        }
        // Only supplier, customer and other contact unit types are checked; any other type keeps
        // its value.
        if ((!unitType.equals("bd_supplier")) && (!unitType.equals("bd_customer")) && (!unitType.equals("cas_othercontactunit"))) {
            return;
        }
        DynamicObject newEntryCostCompany = (DynamicObject)e.getChangeSet()[0].getNewValue();
        // Clearing the cost company, either as null or as id 0, always clears the unit too.
        if (newEntryCostCompany == null || ((Long)newEntryCostCompany.getPkValue()).longValue() == 0L) {// 清空的情况
            getModel().setValue("entrywlunit", null, rowIndex);
            return;
        }
        // When masterid is set the check matches on masterid, otherwise on the row's own id. For
        // example, masterid null and pk 1001 produce the filter id = 1001.
        Long masterIdObj = (Long)  entryWlUnit.get("masterid");
        long queryId = (masterIdObj == null || masterIdObj.longValue() == 0L) ? ((Long) entryWlUnit.getPkValue()).longValue() : masterIdObj.longValue();
        String queryField = (masterIdObj == null || masterIdObj.longValue() == 0L) ? "id" : "masterid";
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);//过滤掉失效数据
        // The unit is kept only if an enabled record of that type, with that id, lies within the
        // new cost company's base data range given by getBaseDataFilter.
        boolean inRange = QueryServiceHelper.exists(unitType,
                new QFilter[]{enableFilter,
                        BaseDataServiceHelper.getBaseDataFilter(unitType, (Long)newEntryCostCompany.getPkValue()),
                        new QFilter(queryField, "=", Long.valueOf(queryId))});
        if(!inRange) {
            getModel().setValue("entrywlunit", null, rowIndex);
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind and copies projecttype and expenseitem from the parent. Unlike
        // propertyChanged, it assumes the parent view exists.
        IDataModel parentModel = this.getView().getParentView().getModel();
        Object projecttype = parentModel.getValue("projecttype");
        this.getModel().setValue("projecttype", projecttype);
        Object expenseitem = parentModel.getValue("expenseitem");
        this.getModel().setValue("expenseitem", expenseitem);
    }


    @Override
    public void afterCreateNewData(EventObject arg0) {
        super.afterCreateNewData(arg0);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // "index" names the parent row to copy from; null or -1 means there is no row, so nothing
        // is copied.
        Integer index = (Integer)formShowParameter.getCustomParam("index");
        // Head-unit mode takes precedence over index: the parent header values are written to all
        // rows.
        if (isHeadUnit()){
            this.setEntryUnit("wltype",this.getView().getParentView().getModel().getValue("wltype"));
            this.setEntryUnit("wlunit",this.getView().getParentView().getModel().getValue("wlunit"));
        }else if (index!=null&&index.intValue()!=-1){
            this.getModel().setValue("wltype",this.getView().getParentView().getModel().getValue("wltype",index));
            this.getModel().setValue("wlunit",this.getView().getParentView().getModel().getValue("wlunit",index));
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // In head-unit mode a new row also receives the header values; otherwise it keeps its
        // defaults.
        if (isHeadUnit()){
            this.setEntryUnit("wltype",this.getView().getParentView().getModel().getValue("wltype"));
            this.setEntryUnit("wlunit",this.getView().getParentView().getModel().getValue("wlunit"));
        }
    }

    /**
     * 判断是否是总部模式，非必要不调用
     */
    public boolean isHeadUnit(){
        // A missing parent company is passed as id 0.
        DynamicObject parentCompany = (DynamicObject)this.getView().getParentView().getModel().getValue("company");
        UnitShowTypeEnum unitShowType = SystemParamterUtil.getUnitShowTypes(parentCompany == null ? Long.valueOf(0L) : (Long)parentCompany.getPkValue());
        return UnitShowTypeEnum.HEAD == unitShowType;
    }

    /**
     * Translates key through getProp (for example "wltype" becomes "entrywltype") and writes the
     * value to every expense row between beginInit and endInit. Each row is then refreshed
     * explicitly with updateView.
     */
    private void setEntryUnit(String key,Object newValue){
        this.getModel().beginInit();
        int count = this.getModel().getEntryRowCount("expenseentryentity");
        for (int index = 0; index < count; ++index) {
            this.getModel().setValue(getProp(key),newValue,index);
            this.getView().updateView(getProp(key),index);
        }
        this.getModel().endInit();
    }

    /**
     * Maps entry keys to header keys and back again; an unknown key gives an empty string.
     */
    private String getProp(String key){
        String prop="";
        switch (key){
            case "entrywlunit" : prop="wlunit"; break;
            case "entrywltype" : prop="wltype";break;
            case "wltype" : prop="entrywltype";break;
            case "wlunit" : prop="entrywlunit";break;
            default:
                break;
        }
        return prop;
    }


    /**
     * 计算税额及未税金额
     */
    @Deprecated
    public static void calculateOffset(int rowIndex, boolean needRecalculate, final IDataModel dataModel, IFormView view) {
        // 单据金额
        BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);

        // 税率
        BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
        // The rate is stored as a percentage: 13 becomes 0.1300, kept to four places.
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);

        // 币别，从金额精度取
        DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);
        // The row's currency must be set; its amtprecision sets the rounding of the tax.
        int precision = expenseCurrencyDO.getInt("amtprecision");

        BigDecimal taxAmount;
        // Treats expenseamount as tax-inclusive: tax = amount × r / (1 + r), rounded to the
        // currency precision. For example, 113.00 at 13% with precision 2 gives 113 × 0.13 / 1.13
        // = 13.00, leaving 100.00 untaxed.
        if (needRecalculate) {
            // 要重新计算
            taxAmount = expenseAmount.multiply(expenseTaxrate)
                    .divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        } else {
            // 获取税额
            taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
        }
        BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);
        // Values are written in init mode and then refreshed one by one, including deductibletax,
        // iteminoutamount and price, which this method does not set.
        dataModel.beginInit();
        dataModel.setValue("taxamount", taxAmount, rowIndex);// 税额
        dataModel.setValue("approvetax", taxAmount, rowIndex);// --补充：可抵扣税额联动税额
        dataModel.setValue("orientryamount", noTaxAmount, rowIndex);// 未税金额
        dataModel.endInit();
        view.updateView("taxamount", rowIndex);
        view.updateView("orientryamount", rowIndex);
        // --补充：可抵扣税额联动税额
        view.updateView("approvetax", rowIndex);
        view.updateView("deductibletax", rowIndex);
        view.updateView("iteminoutamount", rowIndex);
        view.updateView("price", rowIndex);
    }

}
