/*
 * Hosts a filter-grid dialog where the user builds a custom condition over an entity chosen by the
 * caller, then hands that condition back as JSON together with readable text. The caller passes a
 * ShowUserDefineFilterCustomParaBO as JSON under the custom parameter
 * showUserDefineFilterCustomParaBO. beforeBindData uses it to pick the entity and the offered
 * fields, and afterBindData restores a condition that was saved earlier. Both handlers do nothing
 * when the parameter is absent. Clicking btnok builds a description row by row, returns a
 * UserDefineFilterReturnBO to the parent view and closes the dialog.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class UserDefineRulePlugin extends AbstractFormPlugin {
    public static final String USER_DEFINE_FILTER = "userdefinefilter";
    /**
     * Prefix of the invoice currency sub-fields. Of these, only invoicecurrencyid.id stays offered
     * in the grid.
     */
    public static final String INVOICECURRENCYID = "invoicecurrencyid.";
    public static final String FIELDNAME = "fieldName";
    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click never receives btnok and the dialog cannot return a
        // result.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = (FilterGrid) getView().getControl(USER_DEFINE_FILTER);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParam=formShowParameter.getCustomParams();
        //初始化参数
        if (!customParam.containsKey("showUserDefineFilterCustomParaBO")) {
            return;
        }
        // Each bind handler parses the parameter on its own; no parsed state is kept between them.
        ShowUserDefineFilterCustomParaBO defineParam = JSON.parseObject(customParam.get("showUserDefineFilterCustomParaBO").toString(), ShowUserDefineFilterCustomParaBO.class);
        filterGrid.setEntityNumber(defineParam.getEntityName());
        // For er_aitripuserdefinefields the caller's own field list is used as given. Any other
        // entity gets the full filter-column list built from its metadata.
        if("er_aitripuserdefinefields".equals(defineParam.getEntityName())){
            filterGrid.setFilterFieldKeys(defineParam.getFields());
        } else {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(defineParam.getEntityName());
            GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(mainEntityType);
            // Asks for basedata id fields, which is what makes invoicecurrencyid.id available to
            // keep in the removal step below.
            getFilterFieldsParameter.setNeedBasedataIdField(true);
            List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
            //屏蔽开票币别除id外的属性字段
            filterColumns.removeIf(entry -> {
                boolean toRemove = false;
                if(null != entry.get(FIELDNAME)){
                    String val = entry.get(FIELDNAME).toString();
                    if(val.startsWith(INVOICECURRENCYID) && !val.equals("invoicecurrencyid.id")){
                        toRemove  = true;
                    }
                }
                return toRemove;
            });
            filterGrid.setFilterColumns(filterColumns);
        }
    }

    @Override
    public void afterBindData(EventObject e){
        FilterGrid filterGrid =  getView().getControl(USER_DEFINE_FILTER);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParam=formShowParameter.getCustomParams();
        //初始化参数
        if (!customParam.containsKey("showUserDefineFilterCustomParaBO")) {
            return;
        }
        ShowUserDefineFilterCustomParaBO defineParam = JSON.parseObject(customParam.get("showUserDefineFilterCustomParaBO").toString(), ShowUserDefineFilterCustomParaBO.class);
        // A blank filterValue leaves the grid empty for a new condition.
        if(StringUtils.isNotBlank(defineParam.getFilterValue())) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(defineParam.getFilterValue(), FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }

    }
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if(source instanceof Control){
            Control ctl = (Control)source;
            String key = ctl.getKey();
            if(StringUtils.equals(key, "btnok")){
                FilterGrid filterGrid = getView().getControl(USER_DEFINE_FILTER);
                // The entity number is read back from the grid, as set in beforeBindData, so field
                // labels come from the same metadata the grid used.
                String entityNumber = filterGrid.getEntityNumber();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                StringBuilder descriptionSB = new StringBuilder();
                for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
                    //设置字段描述
                    IDataEntityProperty property = dataEntityType.getAllFields().get(filterRow.getFieldName());
                    String displayName = "";
                    // A dotted name such as "org.name" that has no direct field falls back to the
                    // label of "org". If no property is found, the label stays blank.
                    if (property == null && filterRow.getFieldName().contains(".")) {
                        property = dataEntityType.getAllFields().get(filterRow.getFieldName().split("\\.")[0]);
                    }
                    if (null != property) {
                        displayName = property.getDisplayName().getLocaleValue();
                    }

                    descriptionSB.append(filterRow.getLeftBracket());
                    descriptionSB.append(displayName).append(" ");
                    //根据比较符类型，自定义描述文字
                    CompareTypeEnum compareType = CompareTypeEnum.of(filterRow.getCompareType());
                    // An unsupported comparison stops the whole confirm: nothing is returned and
                    // the dialog stays open.
                    if(compareType == null){
                        getView().showConfirm(ResManager.loadKDString("未支持的比较符类型，请重新选择。", "UserDefineRulePlugin_NotSuppportType", "fi-er-formplugin", new Object[0]),
                                MessageBoxOptions.OK);
                        return;
                    }
                    descriptionSB.append(compareType.getShowName());
                    //设置所选值
                    String value = "";
                    String valueStr = null;
                    // One value becomes " v". Several become " (a,b)". No values leave the value
                    // text empty.
                    if(filterRow.getValue().size() == 1){
                        value = " " + filterRow.getValue().get(0).getValue();
                    } else if (filterRow.getValue().size() > 1) {
                        String values = filterRow.getValue().stream().map(fv -> fv.getValue().toString())
                                .collect(Collectors.joining(","));
                        value = " ("+values+")";
                    }
                    // 枚举组
                    if (property instanceof ComboProp){
                        ComboProp comboProp = (ComboProp) property;
                        List<ValueMapItem> comboItems = comboProp.getComboItems();
                        for(ValueMapItem item : comboItems){
                            if(value.trim().equals(item.getValue())){
                                valueStr = item.getName().getLocaleValue();
                            }
                        }
                    }
                    if (valueStr != null){
                        descriptionSB.append(valueStr);
                    }else{
                        descriptionSB.append(value);
                    }
                    descriptionSB.append(filterRow.getRightBracket());
                    //加上逻辑与/或
                    descriptionSB.append("0".equals(filterRow.getLogic())?ResManager.loadKDString(" 并且 ", "UserDefineRulePlugin_2", "fi-er-formplugin", new Object[0]):ResManager.loadKDString(" 或者 ", "UserDefineRulePlugin_3", "fi-er-formplugin", new Object[0]));
                }
                String desc = "";
                if(!filterCondition.getFilterRow().isEmpty()){
                    // Drops the last three characters, which fall within the connector added after
                    // the final row. This is skipped when there are no rows, so an empty builder
                    // is never cut.
                    desc = descriptionSB.substring(0,descriptionSB.length()-3);
                }
                UserDefineFilterReturnBO userDefineFilterReturnBO = new UserDefineFilterReturnBO();
                userDefineFilterReturnBO.setDesc(desc);
                // The condition is serialized with SerializationUtils, the same format
                // afterBindData parses back. The whole wrapper is then turned into JSON by
                // fastjson.
                userDefineFilterReturnBO.setFilterConJson(SerializationUtils.toJsonString(filterCondition));
                // Data is handed to the parent before the close, so it is delivered along with the
                // closing view.
                getView().returnDataToParent(JSON.toJSONString(userDefineFilterReturnBO));
                getView().close();
            }

        }
    }
}
