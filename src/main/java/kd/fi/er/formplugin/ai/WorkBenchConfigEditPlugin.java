/*
 * Edit-form plugin for a workbench configuration record. It locks the number field on one fixed
 * record and lets the user pick an icon in a modal picture selector. Clicking the icon control
 * opens the selector with callback id "angenticon", and closedCallBack matches that same id to
 * write the returned path into angenticonurl, so the two methods must keep using the same string.
 */
package kd.fi.er.formplugin.ai;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 工作台配置
 *
 */
public class WorkBenchConfigEditPlugin extends AbstractBasePlugIn{

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after data binding, so the value read is the loaded record's own number. Only that
        // one number value makes the number field read-only; every other record stays editable.
        if("CLBZZSXSSZ".equals(this.getModel().getValue("number"))){
            this.getView().setEnable(false, "number");
        }
    }
    
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("angenticon");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		IFormView view = this.getView();
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
		    case "angenticon":
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ide_pictureselector");
                // The callback id is what closedCallBack checks to decide which result it is
                // handling.
                parameter.setCloseCallBack(new CloseCallBack(this, "angenticon"));
                view.showForm(parameter);
                break;
		}
	}
	
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("angenticon", actionId)) {
            @SuppressWarnings("rawtypes")
            Map imgData = (Map) closedCallBackEvent.getReturnData();
            String val = ((imgData == null || imgData.get("value") == null) ? "" : imgData.get("value").toString());
            // One leading slash is removed so the stored path is relative. For example,
            // "/img/a.png" is stored as "img/a.png". A null return, or a missing value key, stores
            // an empty string.
            if (val.startsWith("/")){
                model.setValue("angenticonurl", val.substring(1));
            }else{
                model.setValue("angenticonurl", val);
            }
        }
    }

}
