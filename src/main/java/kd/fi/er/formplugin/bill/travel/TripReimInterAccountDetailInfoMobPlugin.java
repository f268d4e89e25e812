/*
 * Backs a mobile form for editing one payer account line of an inter-company trip reimbursement.
 * The form opens with the line's current values as custom parameters, and the user picks a payee
 * account from a bottom-sheet list. The received amount is recomputed whenever the account
 * currency, rate or original amount changes, and the edited values go back to the opener on save.
 * A chosen account flows through closedCallBack, which sets payer; the payer change refills the
 * account fields and may set the account currency, whose change fetches the exchange rate and
 * recomputes receiveamount. Most derived writes run between beginInit and endInit so they don't
 * re-enter propertyChanged.
 */
package kd.fi.er.formplugin.bill.travel;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.MobileFormPosition;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 内部交易银团账户信息录入
 **/
public class TripReimInterAccountDetailInfoMobPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Hooks the save button and replaces the payer field's standard lookup with beforeF7Select
     * below; without the F7 listener the built-in selector would open instead of the custom
     * account list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_save");
        BasedataEdit payer =(BasedataEdit)this.getControl("payer");
        payer.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Copies the values the opener passed into the new model, so the form starts from the
        // entry being edited rather than blank.
        this.initValue(customParams);
    }

    /**
     * Base-data parameters arrive as JSON objects and only their id is written, which lets the
     * model resolve the record; plain values are set as they are. A missing key yields null, so
     * that field is cleared.
     */
    private void initValue(Map<String, Object> customParams){
        this.getModel().setValue("paymode", customParams.get("paymode")==null?null: ((JSONObject) customParams.get("paymode")).getLong("id"));
        this.getModel().setValue("payer", customParams.get("payer")==null?null: ((JSONObject)customParams.get("payer")).getLong("id"));
        this.getModel().setValue("payername", customParams.get("payername"));
        this.getModel().setValue("payeraccountname", customParams.get("payeraccountname"));
        this.getModel().setValue("payeraccount", customParams.get("payeraccount"));
        this.getModel().setValue("payerbank", customParams.get("payerbank")==null?null: ((JSONObject)customParams.get("payerbank")).getLong("id"));
        this.getModel().setValue("accountcurrency", customParams.get("accountcurrency")==null?null: ((JSONObject)customParams.get("accountcurrency")).getLong("id"));
        this.getModel().setValue("accexchangerate", customParams.get("accexchangerate"));
        this.getModel().setValue("accquotetype", customParams.get("accquotetype"));
        this.getModel().setValue("orireceiveamount", customParams.get("orireceiveamount"));
        this.getModel().setValue("receiveamount", customParams.get("receiveamount"));
        this.getModel().setValue("iscurrency", customParams.get("iscurrency"));
        this.getModel().setValue("currency",customParams.get("currency")==null?null: ((JSONObject)customParams.get("currency")).getLong("id"));
        this.getModel().setValue("company" ,customParams.get("company")==null?null:((JSONObject)customParams.get("company")).getLong("id"));
        this.getModel().setValue("costcompany" ,customParams.get("costcompany")==null?null:((JSONObject)customParams.get("costcompany")).getLong("id"));
        this.getModel().setValue("bizdate", customParams.get("bizdate"));
        this.getModel().setValue("applier" ,customParams.get("applier")==null?null:((JSONObject)customParams.get("applier")).getLong("id"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("payer".equals(key)) {
            // Cancels the standard lookup and opens the account list as a bottom modal. The action
            // id given to CloseCallBack is the one closedCallBack checks, and singleSelect makes
            // that list switch off multi-select.
            evt.setCancel(true);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("er_tripcardgrid_rec_mb");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setPosition(MobileFormPosition.Bottom);
            showParameter.setCloseCallBack(new CloseCallBack(this, "er_tripcardgrid_rec_mb"));
            showParameter.setCustomParam("singleSelect", true);
            // 传入申请人ID，用于过滤可选的账户
            showParameter.setCustomParam("applierId", ((DynamicObject)this.getModel().getValue("applier")).getLong("id"));

            this.getView().showForm(showParameter);
        }
    }

    /**
     * On save, returns the edited values to the opener and closes. entryIndex is echoed back
     * unchanged from the opening parameters so the opener can tell which of its entry rows to
     * update. Base-data fields are returned as the model holds them (records), not as the id
     * objects they arrived in; currency, company, costcompany, bizdate and applier are not
     * returned.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        String clickName = control.getKey();
        if("btn_save".equals(clickName)){
            Map<String,Object> returnParam = new HashMap<>(16);
            returnParam.put("entryIndex", this.getView().getFormShowParameter().getCustomParam("entryIndex"));
            returnParam.put("paymode", this.getModel().getValue("paymode"));
            returnParam.put("payer", this.getModel().getValue("payer"));
            returnParam.put("payername", this.getModel().getValue("payername"));
            returnParam.put("payeraccountname", this.getModel().getValue("payeraccountname"));
            returnParam.put("payeraccount", this.getModel().getValue("payeraccount"));
            returnParam.put("payerbank", this.getModel().getValue("payerbank"));
            returnParam.put("accountcurrency", this.getModel().getValue("accountcurrency"));
            returnParam.put("accexchangerate", this.getModel().getValue("accexchangerate"));
            returnParam.put("orireceiveamount", this.getModel().getValue("orireceiveamount"));
            returnParam.put("receiveamount", this.getModel().getValue("receiveamount"));
            returnParam.put("iscurrency", this.getModel().getValue("iscurrency"));
            returnParam.put("accquotetype", this.getModel().getValue("accquotetype"));
            this.getView().returnDataToParent(returnParam);
            this.getView().close();
        }
    }

    /**
     * Only the first change in the set is read, and one branch runs per changed field. The final
     * updateView refreshes the whole form after any branch except the early return.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        if ("accountcurrency".equals(propName)) {
            DynamicObject accCurrency  = (DynamicObject) propValue;
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            // The rate lookup needs both currencies and the company; if any is missing, the
            // existing rate and amounts are left as they were.
            if(accCurrency != null && currency != null && model.getValue("company") != null) {
                // 根据账户币别和币别取汇率，并重算收款金额
                long sourceCurrencyId = accCurrency.getLong("id");
                long targetCurrencyId = currency.getLong("id");
                long companyId = ((DynamicObject)model.getValue("company")).getLong("id");
                Object costCompany = model.getValue("costcompany");
                // Source is the account currency and target the bill currency, looked up for the
                // company and cost company on the bill's bizdate; the trailing 3 is passed through
                // as is.
                Map<String, Object> exchangeRateFromSysParams = CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompany, sourceCurrencyId , targetCurrencyId, model, model.getValue("bizdate"), 3);
                // When the lookup gives no rate or quote type, the code falls back to rate 1 and
                // quote type "0" rather than leaving the rate empty.
                BigDecimal exchangeRate = (BigDecimal)ObjectUtils.defaultIfNull((BigDecimal)exchangeRateFromSysParams.get("exchangeRate"), BigDecimal.ONE);
                String quoteType = (String)ObjectUtils.defaultIfNull((String)exchangeRateFromSysParams.get("quoteType"), "0");
                // Writes inside beginInit/endInit so that setting accexchangerate here doesn't
                // trigger the accexchangerate branch and compute receiveamount a second time.
                model.beginInit();
                model.setValue("accexchangerate", exchangeRate);
                model.setValue("accquotetype", quoteType);
                // A missing original amount counts as zero, so receiveamount becomes zero rather
                // than null. Rebuilding from the string form turns whatever numeric type the model
                // returns into a BigDecimal.
                BigDecimal oriAmount = model.getValue("orireceiveamount") == null ? BigDecimal.ZERO : new BigDecimal(model.getValue("orireceiveamount").toString());
                // The result is rounded to the precision of the bill currency field, the target of
                // the conversion.
                BigDecimal receiveamount = AmountUtils.getCurrencyAmount(oriAmount, exchangeRate,
                        AmountUtils.getCurrencyPrecision(model, "currency"), quoteType);
                model.setValue("receiveamount", receiveamount);
                model.endInit();
            }
        } else if ("orireceiveamount".equals(propName)) {
            // 金额发生变化时
            if (propValue == null || model.getValue("accexchangerate") == null) {
                // A cleared amount, or a form with no rate yet, leaves receiveamount untouched;
                // returning here also skips the closing updateView.
                return;
            }
            // Unlike the other branches, this one uses the new value directly and has no zero
            // fallback, since null has already returned.
            BigDecimal value = (BigDecimal) propValue;
            String quoteType = (String) ObjectUtils.defaultIfNull((String) model.getValue("accquotetype"), "0");
            BigDecimal receiveamount = AmountUtils.getCurrencyAmount(value,
                    (BigDecimal) model.getValue("accexchangerate"), AmountUtils.getCurrencyPrecision(model, "currency"), quoteType);
            model.beginInit();
            model.setValue("receiveamount", receiveamount);
            model.endInit();
        } else if("payer".equals(propName)){
            // 当受益人改变时，更新账户币别及账户信息
            this.changeCurrency(model, (DynamicObject)model.getValue("payer"));
            // changeCurrency runs first and may set accountcurrency, which runs the rate lookup
            // before the bank and name fields are filled.
            if (model.getValue("payer") != null) {
                this.changeAcountInfo(model, (DynamicObject)model.getValue("payer"));
            }
        } else if("accexchangerate".equals(propName)){
            // Runs when the rate itself changes. Its write to receiveamount is outside beginInit,
            // so it raises a receiveamount change, which no branch here handles.
            BigDecimal oriAmount = model.getValue("orireceiveamount") == null ? BigDecimal.ZERO : new BigDecimal(model.getValue("orireceiveamount").toString());
            String quoteType = (String)ObjectUtils.defaultIfNull((String)model.getValue("accquotetype"), "0");
            BigDecimal receiveamount = AmountUtils.getCurrencyAmount(oriAmount, (BigDecimal)propValue,
                    AmountUtils.getCurrencyPrecision(model, "currency"), quoteType);
            model.setValue("receiveamount", receiveamount);
            this.getView().updateView("receiveamount");
        }

        this.getView().updateView();
    }
    /**
     * Copies account number, bank and account name from the chosen er_payeer record; payername
     * comes from its outpayer field.
     */
    private void changeAcountInfo(IDataModel model,DynamicObject payer){
        model.setValue("payeraccount",payer.getString("payeraccount"));
        model.setValue("payerbank",payer.getDynamicObject("payerbank"));
        model.setValue("payeraccountname",payer.getString("payeraccountname"));
        model.setValue("payername",payer.getString("outpayer"));
    }


    /**
     * Picking a payer drives the account currency only when the company's system parameter returns
     * "1"; with no company the value stays "0" and the account currency is left alone. The target
     * is the payer's currency, or the bill currency when payer is null.
     */
    private void changeCurrency(IDataModel model,DynamicObject payer){
        String isgetaccountcurrency = "0";
        if (model.getValue("company")!=null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
        }
        if("1".equals(isgetaccountcurrency)){
            Long tragCurrencyId = (Long)((DynamicObject)model.getValue("currency")).getPkValue();
            if(payer!=null){
                tragCurrencyId = ErCommonUtils.getPk(payer.getDynamicObject("currency"));
            }
            // Clearing accountcurrency silently first means the following setValue always changes
            // it from empty. That makes the accountcurrency branch run and fetch the rate again
            // even when the new payer has the same currency as before.
            model.beginInit();
            model.setValue("iscurrency", Boolean.TRUE);
            model.setValue("accountcurrency", (Object)null);
            model.endInit();
            model.setValue("accountcurrency", tragCurrencyId);
        }
    }

    /**
     * Handles the account list's return. The list omits selectedIds when nothing was chosen, so a
     * cancelled or empty pick changes nothing; with several ids only the first is used.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("er_tripcardgrid_rec_mb".equals(actionId)) {
            Map<String, Object> returnParam = (Map)event.getReturnData();
            if (returnParam != null && returnParam.containsKey("selectedIds")) {
                List<Long> selectIds = (List) returnParam.get("selectedIds");
                if (selectIds.size() > 0) {
                    // Loads just the fields changeCurrency and changeAcountInfo read; setting
                    // payer then raises the payer change that fills them in.
                    DynamicObject payer = BusinessDataServiceHelper.loadSingle("er_payeer", "payer,payeraccount,payerbank,outpayer,banklogo,payeraccountname,currency", new QFilter[]{new QFilter("id", "=", selectIds.get(0))});
                    this.getModel().setValue("payer", (Object)payer);
                    this.getView().updateView("accountentry");
                }
            }
        }
    }
}
