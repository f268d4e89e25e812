/*
 * Lists a supplier's enabled vehicle types as card rows and, when a row is tapped, routes the user
 * to the right car-booking step. The supplier number and the key both come from the form's custom
 * parameters. Before binding, the rows are rebuilt from the cached "er_trip_vehicle_setting"
 * records. The row's cartype picks the path: pick an existing requisition, create one, or open the
 * supplier's car URL directly. A child form opened with needCallBack reports back through
 * closedCallBack, which passes a Map result up to this form's parent and closes this form.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.common.ShowPageUtils;

/**
 * 用车申请选择车型选择页面（出差、日常、加班）
 */
public class TripCartypeSelectPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {

	private static Log logger = LogFactory.getLog(TripCartypeSelectPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The card entry "entryentity" must exist on the form. Row taps on it reach entryRowClick
        // only because of this registration.
        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
    	// Rebuilding before every bind keeps the rows in line with the current settings.
    	showData();
    }

    /**
     * 展示车型
     */
    private void showData() {
    	FormShowParameter parameter = this.getView().getFormShowParameter();
		String number = ((String)parameter.getCustomParams().get("number"));
    	IDataModel model = this.getModel();
    	// Old rows are cleared first so that the row index i below starts at 0 and matches each
    	// newly added row.
    	model.deleteEntryData("entryentity");
		
    	QFilter qA = new QFilter("enable", "=", "1");
    	// Only enabled settings whose "server" equals the supplier number passed in are loaded.
    	QFilter qB = new QFilter("server", "=", number);
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trip_vehicle_setting",
				"number,name,vehicletype", new QFilter[]{qA, qB});
		if (null != objectDynamicObjectMap){
			int i = 0;
			for (DynamicObject dynamice : objectDynamicObjectMap.values()) {
				    // Each pass appends one row, and the values are written at index i. For
				    // example, three settings give rows 0, 1 and 2, each holding name,
				    // vehicletype, number and the supplier number.
				    model.batchCreateNewEntryRow("entryentity", 1);
				    model.setValue("vehicletypename", dynamice.getString("name"), i);
				    model.setValue("cartype", dynamice.getString("vehicletype"), i);
				    model.setValue("vehicletype", dynamice.getString("number"), i);
				    model.setValue("number", number, i);
				 i++;
			}
		}
		
	}

	/**
     * 点击
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
			IDataModel model = ((CardEntry) evt.getSource()).getModel();
			FormShowParameter parameter = this.getView().getFormShowParameter();
			String key = ((String)parameter.getCustomParams().get("key"));
			String number = ((String)parameter.getCustomParams().get("number"));
			
			// The values are read from the model without a row index. "cartype" is the code stored
			// from the setting's vehicletype and decides which branch below runs.
			String cartype = (String) model.getValue("cartype");
			String vehicletype = (String) model.getValue("vehicletype");
			
			Map<String, Object> paramMap = new HashMap<>();
	        // The child form always opens as a modal. customParam is stored by reference, so
	        // entries added to it later in openReqTripList still reach the opened form.
	        paramMap.put("showType", ShowType.Modal);

	        Map<String, Object> customParam = new HashMap<>();
	        customParam.put("key", key);
	        paramMap.put("customParam", customParam);
	        
			if (cartype.equals(CarTypeEnum.TRAVEL.getCode())) {
	        	// Travel cars look up the user's requisitions through TripReqSelectPlugin for this
	        	// supplier.
	        	List<Map<String, Object>> bills = TripReqSelectPlugin.getData(number, true);
	        	openReqTripList(paramMap, customParam, bills, number, cartype);
	        }
	        // Daily and HOVERTIME cars share one lookup and one set of forms.
	        if (cartype.equals(CarTypeEnum.DAILY.getCode()) || cartype.equals(CarTypeEnum.HOVERTIME.getCode())) {
	        	List<Map<String, Object>> bills = DailyVehicleSelectPlugin.getData(cartype,number);
	        	openReqTripList(paramMap, customParam, bills, number, cartype);
	        }
	        if (cartype.equals(CarTypeEnum.OVERTIME.getCode())) {
	        	Map<String, Object> travelnoCustomParam = new HashMap<>();
        		travelnoCustomParam.put("isPC", false);
        		travelnoCustomParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
    			// ZHONGXING and XIECHENG use the channel names "bee" and "corp", and any other
    			// supplier uses its own number as the channel. No requisition is needed on this
    			// path.
    			if(Supplier.ZHONGXING.name().equals(number)) {
    				TripCommonUtil.openURL("bee", "car", travelnoCustomParam, getView());
    			} else if(Supplier.XIECHENG.name().equals(number)) {
					TripCommonUtil.openURL("corp", "car", travelnoCustomParam, getView());
    			} else {
    				TripCommonUtil.openURL(number, "car", travelnoCustomParam, getView());
    			}
	        }
	}

	/**
	 * Chooses between a selection form, opening a car URL directly, and a create form, based on
	 * how many bills were found and on the supplier.
	 */
	private void openReqTripList(Map<String, Object> paramMap, Map<String, Object> customParam,
			List<Map<String, Object>> bills, String number, String cartype) {
		if (bills != null && !bills.isEmpty()) {
			// A selection form opens unless there is exactly one bill and the supplier is
			// CHAILVYIHAO. With CHAILVYIHAO, one bill opens the URL directly and two bills open
			// the selector. Any other supplier gets the selector even when there is only one bill.
			if (bills.size() > 1 || !number.equals(Supplier.CHAILVYIHAO.name())) {
				paramMap.put("needCallBack", true);
				if (CarTypeEnum.TRAVEL.getCode().equals(cartype)) {
		        	paramMap.put("formId", "er_tripreq_sel");
				} else if (CarTypeEnum.DAILY.getCode().equals(cartype) || CarTypeEnum.HOVERTIME.getCode().equals(cartype)) {
					paramMap.put("formId", "er_dailyvehicle_sel");
				}
				customParam.put("bills", bills);
				ShowPageUtils.showMobileForm(paramMap, this);
			} else if (bills.size() == 1 && number.equals(Supplier.CHAILVYIHAO.name())) {
				Map<String, Object> paraMap = new HashMap<>();
        		if (CarTypeEnum.TRAVEL.getCode().equals(cartype)) {
					// The single bill's "id" is parsed as a long and used to fetch its section
					// details, which are then merged into the URL parameters on top of isPC and
					// employeeNumber.
					paraMap = TripCommonUtil.getBusinessSectionInfo(Long.valueOf(Long.parseLong(bills.get(0).get("id").toString())));
				} else if (CarTypeEnum.DAILY.getCode().equals(cartype) || CarTypeEnum.HOVERTIME.getCode().equals(cartype)) {
					paraMap = TripCommonUtil.getBusinessSectionInfoByDaily(Long.parseLong(bills.get(0).get("id").toString()));
				}
        		Map<String, Object> travelnoCustomParam = new HashMap<>();
        		travelnoCustomParam.put("isPC", false);
        		travelnoCustomParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
        		travelnoCustomParam.putAll(paraMap);
            	TripCommonUtil.openURL(number, "car", travelnoCustomParam, getView());
			}
		} else if (bills == null || bills.isEmpty()) {
			 paramMap.put("needCallBack", true);
			 if (CarTypeEnum.TRAVEL.getCode().equals(cartype)) {
				paramMap.put("formId", "er_tripreq_create");
			 }
			 if (CarTypeEnum.DAILY.getCode().equals(cartype) || CarTypeEnum.HOVERTIME.getCode().equals(cartype)) {
	        	paramMap.put("formId", "er_dailyvehicle_create");
			 }
	        ShowPageUtils.showMobileForm(paramMap,this);
		}
	}
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only a Map result is forwarded to the parent, after which this form closes. A null or
        // non-Map result leaves this form open.
        if (closedCallBackEvent.getReturnData() != null && closedCallBackEvent.getReturnData() instanceof Map) {
            Map ret = (Map)closedCallBackEvent.getReturnData();
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }
    }
}
