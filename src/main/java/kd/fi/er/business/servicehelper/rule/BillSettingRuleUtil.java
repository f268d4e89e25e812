package kd.fi.er.business.servicehelper.rule;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bill setting rules (er_billsettingrule): per kind of bill ("billformid") and business item, the title the
 * bill shows and how its fields are named, hidden, required or locked ("fieldentry"). A rule for the bill's
 * business item wins over one for every business item.
 */
public class BillSettingRuleUtil {

    public static final String RULE = "er_billsettingrule";

    /** The enabled rule for the bill's kind and business item; null when there is none. */
    public static BillSettingRuleInfo getBillSettingRuleInfo(IDataModel model) {
        String billFormId = model.getDataEntityType().getName();
        Object bizitem = model.getDataEntityType().getProperty("bizitem") == null ? null : model.getValue("bizitem");
        Object bizitemId = bizitem instanceof DynamicObject ? ((DynamicObject) bizitem).getPkValue() : null;
        DynamicObject found = null;
        for (DynamicObject rule : BusinessDataServiceHelper.load(RULE, "*",
                new QFilter("billformid", "=", billFormId).and("enable", "=", "1").toArray(), "number")) {
            Object ruleBizitem = rule.get("bizitem") instanceof DynamicObject ? rule.getDynamicObject("bizitem").getPkValue() : null;
            if (ruleBizitem != null && ruleBizitem.equals(bizitemId)) {
                found = rule;
                break;
            }
            if (ruleBizitem == null && found == null) {
                found = rule;
            }
        }
        if (found == null) {
            return null;
        }
        BillSettingRuleInfo info = new BillSettingRuleInfo();
        info.setTitle(found.getString("title"));
        for (DynamicObject row : found.getDynamicObjectCollection("fieldentry")) {
            info.getFields().add(new BillSettingRuleInfo.FieldSetting(row.getString("fieldkey"), row.getString("fieldname"),
                    row.getBoolean("hidden"), row.getBoolean("mustinput"), row.getBoolean("lock")));
        }
        return info;
    }

    /** The rule's title as the PC form's caption. */
    public static void setFormTitleForPC(BillSettingRuleInfo info, IFormView view) {
        if (info != null && info.getTitle() != null && !info.getTitle().isEmpty()) {
            view.updateControlMetadata(view.getFormShowParameter().getFormId(), Collections.singletonMap("caption", info.getTitle()));
        }
    }

    /** The rule's field names as the PC form's captions. */
    public static void setFieldNameForPC(BillSettingRuleInfo info, IFormView view) {
        setFieldName(info, view);
    }

    /** The rule's field names as the mobile form's captions. */
    public static void setFieldNameForMob(BillSettingRuleInfo info, IFormView view) {
        setFieldName(info, view);
    }

    private static void setFieldName(BillSettingRuleInfo info, IFormView view) {
        if (info == null) {
            return;
        }
        for (BillSettingRuleInfo.FieldSetting field : info.getFields()) {
            if (field.name != null && !field.name.isEmpty()) {
                view.updateControlMetadata(field.key, Collections.singletonMap("caption", field.name));
            }
        }
    }

    /** Hides the fields the rule hides. */
    public static void setFieldHidden(BillSettingRuleInfo info, IFormView view) {
        if (info == null) {
            return;
        }
        for (BillSettingRuleInfo.FieldSetting field : info.getFields()) {
            if (field.hidden) {
                view.setVisible(false, field.key);
            }
        }
    }

    /** Makes the fields the rule requires must-input. */
    public static void setFieldMustInput(BillSettingRuleInfo info, IFormView view) {
        if (info == null) {
            return;
        }
        for (BillSettingRuleInfo.FieldSetting field : info.getFields()) {
            if (field.mustInput) {
                view.updateControlMetadata(field.key, Collections.singletonMap("mustInput", true));
            }
        }
    }

    /** Locks the fields the rule locks. */
    public static void setFieldLock(BillSettingRuleInfo info, IFormView view) {
        if (info == null) {
            return;
        }
        for (BillSettingRuleInfo.FieldSetting field : info.getFields()) {
            if (field.lock) {
                view.setEnable(false, field.key);
            }
        }
    }
}
