/*
 * Edit-form plugin for workbench data records. It collects an icon and a parameter map through
 * modal child forms and fills caption fields from the values the user picks. click opens either
 * the picture selector or the parameter form, each tagged with a callback id, and closedCallBack
 * matches those ids to write the result into icon or parameter. propertyChanged copies captions of
 * the chosen bill type and combo values into text fields, cut to their lengths, and rebuilds the
 * operationtype combo when supplier changes. afterBindData applies the same combo filtering to
 * loaded records, and every save sets status to "C".
 */
package kd.fi.er.formplugin.ai;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 工作台数据维护
 *
 */
public class WorkBenchEditPlugin extends AbstractBasePlugIn{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("workbenchicon","parameter");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		IFormView view = this.getView();
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
		    case "workbenchicon":
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ide_pictureselector");
                parameter.setCloseCallBack(new CloseCallBack(this, "workbenchicon"));
                view.showForm(parameter);
                break;
            case "parameter":
                FormShowParameter bsp = new FormShowParameter();
                bsp.getOpenStyle().setShowType(ShowType.Modal);
                bsp.setFormId("er_devp_entryparameter");
                // The parameter field holds JSON object text. It is parsed into a map and passed
                // to the child form as the "params" custom parameter; a blank field sends an empty
                // map.
                String parentMenuId = (String)this.getModel().getValue("parameter");
                Map<?, ?> mapParams = new HashMap<>();
                if(StringUtils.isNotBlank(parentMenuId)){
                    mapParams = SerializationUtils.fromJsonString(parentMenuId, Map.class);
                }
                bsp.setCustomParam("params",mapParams);
                // The callback id differs from the control key, and closedCallBack matches
                // "parameterCallBack", not "parameter".
                bsp.setCloseCallBack(new CloseCallBack(this, "parameterCallBack"));
                view.showForm(bsp);
                break;
		}
	}	
	
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("workbenchicon", actionId)) {
            @SuppressWarnings("rawtypes")
            Map imgData = (Map) closedCallBackEvent.getReturnData();
            String val = ((imgData == null || imgData.get("value") == null) ? "" : imgData.get("value").toString());
            // One leading slash is stripped, so "/a/b.png" is stored as "a/b.png". A null return,
            // or a missing value key, stores an empty string.
            if (val.startsWith("/")){
                model.setValue("icon", val.substring(1));
            }else{
                model.setValue("icon", val);
            }
        }else if("parameterCallBack".equals(actionId)){
            @SuppressWarnings("unchecked")
            Map<String,String> ret = (Map<String, String>) closedCallBackEvent.getReturnData();
            // A null return leaves the parameter field unchanged. Otherwise every returned key and
            // value is copied into a JSON object whose text replaces the field, so keys missing
            // from the returned map are dropped from the stored text.
            if (ret != null) {
               JSONObject jsonObject = new JSONObject();
               for (Map.Entry<String, String> entry : ret.entrySet()) {   
                   jsonObject.put(entry.getKey(),entry.getValue());
               }
               model.setValue("parameter",jsonObject.toJSONString());
            }
        }
    }
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueData = e.getChangeSet();
        // Only the first change-set entry is read. Both branches rely on it holding the new value
        // of the changed property.
        Object newValue = valueData[0].getNewValue();
        switch (propName) {
        case "formid":
            // Clearing the bill type clears billtypename but leaves name as it is.
            if (newValue == null) {
                model.setValue("billtypename", "");
            }
            else {
                String billtypename =((DynamicObject)newValue).getLocaleString("name") == null ? "" : ((DynamicObject)newValue).getLocaleString("name").getLocaleValue();
                // A missing localized name gives an empty caption. The caption is cut to 100
                // characters, so a 130-character name keeps only its first 100.
                model.setValue("billtypename", billtypename.length() > 100? billtypename.substring(0, 100) : billtypename);
                // The caption fills name only when name is null or blank, so a name the user
                // already entered is kept.
                if(model.getValue("name") == null || StringUtils.isBlank(model.getValue("name").toString())){
                    model.setValue("name", billtypename.length() > 100? billtypename.substring(0, 100) : billtypename);
                }
            }
            break;
        case "supplier":
        case "menugroup":
        case "appnum":
            if(newValue != null && !StringUtils.isBlank(newValue.toString())){
                // The combo property of the control supplies the value-to-caption list. A missing
                // control or a non-combo property skips the lookup without error.
                ComboEdit comboEdit = (ComboEdit)this.getView().getControl(propName);
                if(comboEdit != null && comboEdit.getProperty() != null && comboEdit.getProperty() instanceof ComboProp){
                    @SuppressWarnings("unchecked")
                    List<ValueMapItem> valueMapItems = (List<ValueMapItem>)((ComboProp)comboEdit.getProperty()).getComboItems();
                    if(valueMapItems != null && valueMapItems.size() >0){
                        for (ValueMapItem item : valueMapItems) {
                            if(!StringUtils.isBlank(item.getValue())){
                                // The loop does not stop at the first match, so if values repeat,
                                // the last matching caption wins.
                                if((newValue.toString()).equals(item.getValue())){
                                    String name = item.getName()!=null && !StringUtils.isBlank(item.getName().getLocaleValue())?item.getName().getLocaleValue(): "";
                                    if("menugroup".equals(propName)){
                                        model.setValue("menugroupname", name.length() > 100? name.substring(0, 100) : name);
                                    }else if("appnum".equals(propName)){
                                        // appnumname is capped at 50 characters, while the other
                                        // captions are capped at 100.
                                        model.setValue("appnumname", name.length() > 50? name.substring(0, 50) : name);
                                    }else{
                                        // For supplier, the caption only fills an empty name;
                                        // there is no separate caption field for it.
                                        if(model.getValue("name") == null || StringUtils.isBlank(model.getValue("name").toString())){
                                            model.setValue("name", name.length() > 100? name.substring(0, 100) : name);
                                        }
                                    }
                                }
                            } 
                        }
                    }
                }
            }else{
                // A null or blank value clears the matching caption field. Supplier has no caption
                // field, so nothing is cleared for it.
                if(propName.equals("menugroup")){
                    model.setValue("menugroupname", "");
                }else if(propName.equals("appnum")){
                    model.setValue("appnumname", "");
                }
            }
            if("supplier".equals(propName)){
                // The combo is rebuilt on every supplier change, including when supplier is
                // cleared. Switching from XIECHENG to another value hides starai. Switching back
                // shows it again, because the list is always rebuilt from the full property items.
                boolean isXiecheng = newValue != null && "XIECHENG".equals(newValue.toString());
                refreshOperationTypeItems(isXiecheng);
            }
            break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The status is set before the save runs, so the saved record always carries status C
        // whatever its earlier value.
        if (args.getSource() instanceof Save) {
            this.getModel().setValue("status", "C"); 
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object supplierValue = this.getModel().getValue("supplier");
        // A loaded record whose supplier is non-blank and not XIECHENG gets starai hidden. A blank
        // supplier, or XIECHENG, leaves every combo item shown.
        if(supplierValue != null && !StringUtils.isBlank(supplierValue.toString()) && !"XIECHENG".equals(supplierValue.toString())){
            refreshOperationTypeItems(false);
        }
    }

    /**
     * The visible items are built from the full item list of the operationtype property, not from
     * the items currently shown. Repeated calls therefore never lose items for good. Only the
     * starai value is ever filtered out, and only when showStarai is false.
     */
    private void refreshOperationTypeItems(boolean showStarai){
        ComboEdit operationTypeCombo = (ComboEdit)this.getView().getControl("operationtype");
        // Returns without change when the control is missing, its property is not a combo, or the
        // property has no items.
        if(operationTypeCombo == null || !(operationTypeCombo.getProperty() instanceof ComboProp)){
            return;
        }
        ComboProp comboProp = (ComboProp)operationTypeCombo.getProperty();
        @SuppressWarnings("unchecked")
        List<ValueMapItem> allItems = (List<ValueMapItem>)comboProp.getComboItems();
        if(allItems == null || allItems.isEmpty()){
            return;
        }
        List<ComboItem> resultItems = new ArrayList<>(16);
        for(ValueMapItem item : allItems){
            if("starai".equals(item.getValue()) && !showStarai){
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(item.getValue());
            comboItem.setCaption(item.getName());
            resultItems.add(comboItem);
        }
        operationTypeCombo.setComboItems(resultItems);
    }

}
