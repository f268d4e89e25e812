package kd.fi.er.formplugin.invoicecloud.offset;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.er.formplugin.invoicecloud.mergerule.CompareTypeEnum;
import kd.fi.er.formplugin.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.fi.er.formplugin.invoicecloud.mergerule.UserDefineFilterReturnBO;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the invoice rule forms whose rule may carry a user-defined condition. Clicking "userdefinerule" opens
 * the filter dialog (er_userdefinefilter) over the fields of the entity the form names, starting from the condition
 * saved before; what the dialog returns is kept as the rule's description ("userdefinerule"), its condition
 * ("userdefinerule_tag", JSON) and the script that tests it ("js").
 */
public abstract class InvoiceCustomRulePlugin extends AbstractBillPlugIn {

    private static final String USER_DEFINE_RULE = "userdefinerule";
    private static final String FILTER_FORM = "er_userdefinefilter";

    /** The entity whose fields a user-defined condition may test. */
    protected abstract String getUserDefineFieldEntityName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(USER_DEFINE_RULE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (USER_DEFINE_RULE.equals(((Control) evt.getSource()).getKey())) {
            ShowUserDefineFilterCustomParaBO para = new ShowUserDefineFilterCustomParaBO();
            para.setEntityName(getUserDefineFieldEntityName());
            // a cleared rule starts from an empty condition
            if (StringUtils.isNotBlank((String) getModel().getValue(USER_DEFINE_RULE))) {
                para.setFilterValue((String) getModel().getValue("userdefinerule_tag"));
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(FILTER_FORM);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("showUserDefineFilterCustomParaBO", JSON.toJSONString(para));
            parameter.setCloseCallBack(new CloseCallBack(this, USER_DEFINE_RULE));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!USER_DEFINE_RULE.equals(e.getActionId()) || !(e.getReturnData() instanceof String)) {
            return;
        }
        UserDefineFilterReturnBO returned = JSON.parseObject((String) e.getReturnData(), UserDefineFilterReturnBO.class);
        FilterCondition condition = SerializationUtils.fromJsonString(returned.getFilterConJson(), FilterCondition.class);
        getModel().setValue(USER_DEFINE_RULE, returned.getDesc());
        getModel().setValue("userdefinerule_tag", returned.getFilterConJson());
        getModel().setValue("js", toJs(condition));
    }

    /**
     * The script testing a condition: each row's comparison on its field, with its brackets, joined to the next
     * row by and (&&, logic "0") or or (||).
     */
    static String toJs(FilterCondition condition) {
        StringBuilder js = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            CompareTypeEnum compareType = CompareTypeEnum.of(row.getCompareType());
            if (compareType == null) {
                continue;
            }
            String values = row.getValue().stream().map(v -> "'" + String.valueOf(v.getValue()).replace("'", "\\'") + "'")
                    .collect(Collectors.joining(","));
            js.append(row.getLeftBracket()).append(compareType.getJs(row.getFieldName(), values))
                    .append(row.getRightBracket());
            if (i < rows.size() - 1) {
                js.append("0".equals(row.getLogic()) ? " && " : " || ");
            }
        }
        return js.toString();
    }
}
