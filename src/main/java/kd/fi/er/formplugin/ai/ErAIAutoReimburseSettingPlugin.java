/*
 * Edits a setting made of a source bill type, a target bill type, a push mode and a user-defined
 * filter rule, and refuses to open without the AI license. The source combo hides "er_billingpool"
 * unless that value is already in the model, cached by a New operation, or passed as a custom
 * parameter; in that case it is fixed to billing pool and disabled. Choosing the daily-apply
 * source forces the daily-reimburse target and removes push mode "0". Clicking the rule display
 * field opens an "er_userdefinefilter" dialog. Its result is kept both as serialized filter JSON
 * and as a script expression built by translateFilterToJs, stored in "js".
 */
package kd.fi.er.formplugin.ai;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.invoicecloud.mergerule.CompareTypeEnum;
import kd.fi.er.formplugin.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.fi.er.formplugin.invoicecloud.mergerule.UserDefineFilterReturnBO;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

public class ErAIAutoReimburseSettingPlugin extends AbstractFormPlugin {

    private static final String KEY_SRCBILLTYPE = "srcbilltype";
    private static final String KEY_TARBILLTYPE = "tarbilltype";
    private static final String KEY_PUSHMODE = "pushmode";

    private static final String SRC_DAILY_APPLY = "er_dailyapplybill";
    private static final String TAR_DAILY_REIMBURSE = "er_dailyreimbursebill";

    /**
     * Mode "0" is removed from the choices for daily-apply sources, and "1" replaces it when the
     * model still holds "0".
     */
    private static final String PUSHMODE_NONE = "0";
    private static final String PUSHMODE_SAVE = "1";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Cancelling here stops the form from opening and shows the license result's message
        // instead.
        LicenseCheckResult result = ErAIUtils.hasErAILicense();
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs first so the target type and push-mode options match the loaded source before the
        // source combo itself is narrowed.
        this.handleSrcBillTypeChanged();

        String srcBillType = (String) this.getModel().getValue("srcbilltype");
        // This cache value is written by beforeDoOperation on a New operation, so a billing-pool
        // setting stays locked on the fresh record.
        String cacheSrcBillType = (String)this.getPageCache().get("srcbilltype");
        String paramSrcBillType = (String)this.getView().getFormShowParameter().getCustomParam("srcbilltype");
        if(!"er_billingpool".equals(srcBillType) && !"er_billingpool".equals(cacheSrcBillType)
                 && !"er_billingpool".equals(paramSrcBillType)) {
            // This is the source bill type combo; if the control is absent, nothing is narrowed.
            ComboEdit tarBillTypeCombo = (ComboEdit) this.getView().getControl("srcbilltype");
            if (tarBillTypeCombo == null) {
                return;
            }
            ComboProp comboProp = (ComboProp) this.getModel().getDataEntityType()
                    .getProperty("srcbilltype");
            // Rebuilt from the property's declared items minus billing pool; only the displayed
            // list changes, not the model value.
            List<ComboItem> items = new ArrayList(8);
            for (ValueMapItem mapItem : comboProp.getComboItems()) {
                if ("er_billingpool".equals(mapItem.getValue())) {
                    continue;
                }
                items.add(new ComboItem(mapItem.getName(), mapItem.getValue()));
            }
            tarBillTypeCombo.setComboItems(items);
        }else{
            this.getModel().setValue("srcbilltype","er_billingpool");
            this.getView().setEnable(false, new String[]{KEY_SRCBILLTYPE});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("userdefineruledisplay");
        addItemClickListeners("srcbilltype");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propName = evt.getProperty().getName();
        if (KEY_SRCBILLTYPE.equals(propName)) {
            this.handleSrcBillTypeChanged();
        }
    }

    private void handleSrcBillTypeChanged() {
        String srcBillType = (String) this.getModel().getValue("srcbilltype");
        // Example: source "er_dailyapplybill" sets the target to "er_dailyreimbursebill" and
        // disables it. Any other source re-enables the target but keeps its current value.
        boolean isDailyApply = SRC_DAILY_APPLY.equals(srcBillType);
        if (isDailyApply) {
            this.getModel().setValue(KEY_TARBILLTYPE, TAR_DAILY_REIMBURSE);
        }
        this.getView().setEnable(!isDailyApply, KEY_TARBILLTYPE);
        this.refreshPushModeCombo(isDailyApply);
    }

    private void refreshPushModeCombo(boolean isDailyApply) {
        ComboProp comboProp = (ComboProp) this.getModel().getDataEntityType()
                .getProperty("pushmode");
        if (comboProp == null) {
            return;
        }
        ComboEdit pushModeCombo = (ComboEdit) this.getView().getControl(KEY_PUSHMODE);
        if (pushModeCombo == null) {
            return;
        }
        // Rebuilt from the full property list on every call, so switching away from daily-apply
        // brings option "0" back.
        List<ComboItem> items = new ArrayList(8);
        for (ValueMapItem mapItem : comboProp.getComboItems()) {
            if (isDailyApply && PUSHMODE_NONE.equals(mapItem.getValue())) {
                continue;
            }
            items.add(new ComboItem(mapItem.getName(), mapItem.getValue()));
        }
        pushModeCombo.setComboItems(items);
        // Only a stored "0" is replaced; any other mode on a daily-apply setting is kept.
        if (isDailyApply && PUSHMODE_NONE.equals(this.getModel().getValue("pushmode"))) {
            this.getModel().setValue("pushmode", PUSHMODE_SAVE);
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit userDefine = (TextEdit) source;
            String key = userDefine.getKey();
            if (StringUtils.equals(key, "userdefineruledisplay")) {
                List<String> filterFields = this.getFilterFields();
                // Only the four listed source types yield fields; any other source, or none, makes
                // the click do nothing.
                if (filterFields.isEmpty()) {
                    return;
                }
                Map<String , Object> customParam = new HashMap();
                ShowUserDefineFilterCustomParaBO param = new ShowUserDefineFilterCustomParaBO();
                String entityName = getUserDefineFieldEntityName();
                if(StringUtils.isBlank(entityName)){
                    throw new IllegalArgumentException("Entity name can't be empty.");
                }
                param.setEntityName(entityName);
                // The stored filter JSON from the previous dialog result is passed as the starting
                // filter value.
                param.setFilterValue((String) this.getModel().getValue("userdefinerule"));
                param.setFields(filterFields);
                customParam.put("showUserDefineFilterCustomParaBO", JSON.toJSONString(param));
                FormModel formModel = new FormModel("er_userdefinefilter", "", "14", true, customParam);
                // The action id "showUserDefineRule" is what closedCallBack matches on.
                CloseCallBack callBack = new CloseCallBack(this, "showUserDefineRule");
                ShowPageUtils.showPage(formModel, this, callBack);
            }
        }
    }

    /**
     * Protected so a subclass can point the dialog at another field entity; a blank result makes
     * the click throw.
     */
    protected String getUserDefineFieldEntityName(){
        return "er_aitripuserdefinefields";
    }

    /**
     * Example: "er_tripreqbill_inter" gives [triptype, bizitem], and "er_billingpool" gives
     * [bizitem].
     */
    protected List<String> getFilterFields() {
        List<String> fields = new ArrayList(3);
        String srcbilltype = (String) this.getModel().getValue("srcbilltype");
        if ("er_tripreqbill".equals(srcbilltype)) {
            fields.add("triptype");
        } else if ("er_tripreqbill_inter".equals(srcbilltype)) {
            fields.add("triptype");
            fields.add("bizitem");
        } else if ("er_dailyapplybill".equals(srcbilltype)) {
            fields.add("bizitem");
        } else if ("er_billingpool".equals(srcbilltype)) {
            fields.add("bizitem");
        }
        return fields;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, "showUserDefineRule")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return leaves "js", the display text and the rule unchanged.
            if(returnData != null){
                UserDefineFilterReturnBO returnBO = JSON.parseObject(returnData.toString(), UserDefineFilterReturnBO.class);
                FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(
                        returnBO.getFilterConJson(), FilterCondition.class);
                // "js" is written before the emptiness check, so an empty filter stores an empty
                // expression.
                String js = this.translateFilterToJs(filterCondition);
                this.getModel().setValue("js", js);
                // When there are no rows, or none has a supported compare type, the display and
                // rule are cleared too, so a rule is never kept without an expression.
                if(filterCondition.getFilterRow().isEmpty() || StringUtils.isBlank(js)){
                    this.getModel().setValue("userdefineruledisplay", "");
                    this.getModel().setValue("userdefinerule", "");
                    return;
                }
                this.getModel().setValue("userdefineruledisplay", returnBO.getDesc());
                this.getModel().setValue("userdefinerule", returnBO.getFilterConJson());
            }
        }
    }

    /**
     * Rows whose compare type is not in CompareTypeEnum are skipped entirely, brackets and logic
     * included. Each kept row appends its left bracket, expression, right bracket, a space and its
     * logic symbol, which joins it to the next row.
     */
    private String translateFilterToJs(FilterCondition filterCondition) {
        StringBuilder jsExpressSb = new StringBuilder();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            String compareType = filterRow.getCompareType();
            if (CompareTypeEnum.containById(compareType)) {
                String varName = filterRow.getFieldName();
                String value = "";
                List<FilterValue> values = filterRow.getValue();
                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                // For a base-data field such as "x.id" that has selected ids, the ".id" text is
                // removed and those ids are used in place of the plain values.
                if (varName.endsWith(".id") && CollectionUtils.isNotEmpty(baseDataIds)) {
                    varName = varName.replace(".id", "");
                    values = baseDataIds;
                }
                // Each value is single-quoted; several are comma-joined, so values 1 and 2 give
                // "'1','2'" and a single 5 gives "'5'". CompareTypeEnum.getJs decides how that
                // list sits in the expression.
                if (values.size() == 1) {
                    value = "'" + ((FilterValue) values.get(0)).getValue().toString() + "'";
                } else {
                    value = (String) values.stream()
                            .map((val) -> {
                                return "'" + val.getValue().toString() + "'";
                            }).collect(Collectors.joining(","));
                }
                CompareTypeEnum compare = CompareTypeEnum.of(compareType);
                String js = compare.getJs(varName, value);
                String logic = filterRow.getLogic();
                // Logic "1" gives "||" and any other value gives "&&". Example: rows A (logic "0")
                // and B (logic "1") build "A &&B ||", and trimming three characters leaves "A
                // &&B".
                String logicSymbol = logic.equals("1") ? "||" : "&&";
                jsExpressSb.append(filterRow.getLeftBracket());
                jsExpressSb.append(js);
                jsExpressSb.append(filterRow.getRightBracket());
                jsExpressSb.append(" ");
                jsExpressSb.append(logicSymbol);
            }
        }
        String jsExpress = "";
        if (jsExpressSb.length() > 0) {
            // drop the trailing " &&" / " ||"
            jsExpress = jsExpressSb.substring(0, jsExpressSb.length() - 3);
        }
        return jsExpress;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Remembers the source on New so afterBindData of the new record can keep billing pool
        // locked.
        if(args.getSource()instanceof New){
            String srcBillType = (String) this.getModel().getValue("srcbilltype");
            this.getPageCache().put("srcbilltype",srcBillType);
        }
    }
}
