/*
 * Sends taps on a mobile travel-booking navigation page to the right supplier flow. Two click
 * callbacks cooperate in order. beforeClick first validates the tap and works out the supplier
 * from the control key, and it may cancel the tap after showing a grant reminder page. click then
 * runs only for taps that were not cancelled, and it either opens a generic trip page or starts a
 * supplier-specific login. The static key arrays are shared by both callbacks and by
 * registerListener, so a control's key must appear in the right array for all three to treat it
 * the same way.
 */
package kd.fi.er.formplugin.mobile;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

public class TripBooknavigationEdit extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

	private static Log logger = LogFactory.getLog(TripBooknavigationEdit.class);
	
	/*控件*/
	protected final static String[] tripControlIds= {"bee_domair","bee_intair","bee_train","bee_car","flex_beecar","flex_beetrain","bee_hotel","corp_domair","corp_hotel","corp_car","corp_train","travelnoone_domair","travelnoone_hotel","travelnoone_car","travelnoone_train","corp_home"};
	/**
	 * Each array groups the control keys of one supplier. Membership in these arrays decides the
	 * supplier chosen in beforeClick and the route taken in click, so a new key must be added to
	 * an array and also be registered.
	 */
	protected final static String[] didiControlIds= {"didi_car","flexpanelapdidicar","flex_didicar","didi_home","didi_domair","didi_domhotel","didi_train"};
	protected final static String[] dtgControlIds= {"dtg_home","dtg_plane_in","dtg_plane_out","dtg_hotel_in","dtg_hotel_out","dtg_car","dtg_train"};
	protected final static String[] aliControlIds= {"ali_home","ali_plane","ali_hotel","ali_car","ali_train","ali_list"};
	protected final static String[] qControlIds= {"qicheng_home","qicheng_domair","qicheng_intair","qicheng_domhotel","qicheng_car","qicheng_train"};
	protected final static String[] meiyaControlIds= {"meiya_home","meiya_plane","meiya_hotel","meiya_train","meiya_list"};
	protected final static String[] mtControlIds= {"mt_home","mt_domair","mt_hotel","mt_train","mt_dinner"};
	protected final static String[] fjControlIds= {"fj_home","fj_domair","fj_domhotel","fj_car","fj_train"};
	protected final static String[] tripBizControlIds= {"tripbiz_home","tripbiz_domair","tripbiz_hotel","tripbiz_train"};

	/**
	 * Only keys registered here raise beforeClick and click on this plugin. A control left out of
	 * every list is never routed.
	 */
	@Override
    public void registerListener(EventObject e) {
    	//监听控件事件
        this.addClickListeners(tripControlIds);
        this.addClickListeners(didiControlIds);
        this.addClickListeners(dtgControlIds);
        this.addClickListeners(aliControlIds);
        this.addClickListeners(qControlIds);
        this.addClickListeners(meiyaControlIds);
        this.addClickListeners(mtControlIds);
        // "gaode_car" belongs to no array, so it is registered on its own here and is matched by
        // its exact key in both callbacks.
        this.addClickListeners(new String[]{"gaode_car"});
        this.addClickListeners(fjControlIds);
        this.addClickListeners(tripBizControlIds);
    }
    /**
     * Taps reach this method only when beforeClick did not cancel them.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Keys in the eight generic arrays go to the else branch and open the shared trip page.
        // Only didi keys and "gaode_car" get special handling, and any other registered key does
        // nothing.
        if (!Arrays.asList(tripControlIds).contains(key) && !Arrays.asList(dtgControlIds).contains(key) && !Arrays.asList(aliControlIds).contains(key) 
        		&& !Arrays.asList(qControlIds).contains(key) && !Arrays.asList(meiyaControlIds).contains(key) && !Arrays.asList(mtControlIds).contains(key)
        		&& !Arrays.asList(fjControlIds).contains(key) && !Arrays.asList(tripBizControlIds).contains(key)) {
        	if (Arrays.asList(didiControlIds).contains(key)) {
        		Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
        		paramMap.put("view", this.getView());
        		// The business type is the key without its prefix. For example, "didi_car" becomes
        		// "car" and "didi_home" becomes "home", and that value goes to the DiDiTripService
        		// login together with the current user's map and this view.
        		paramMap.put("businessType", key.replace("didi_", ""));
        		ITripService tripService = TripServiceFactory.getTripService("DiDiTripService");
        		tripService.login(paramMap);
        	} else if ("gaode_car".equals(key)) {
        		// Opens a field-mapping login for the GAODE supplier, passing the tapped key
        		// along.
        		TripCommonUtil.openFieldMappingLogin(getView(), key,Supplier.GAODE.name());
        	}
        } else {
        	FormShowParameter parameter = this.getView().getFormShowParameter();
        	Map<String, Object> paraMap = parameter.getCustomParams();
        	// The custom parameters are copied into a fresh map sized to match, so the entries
        	// added below go into the copy and the map read from the show parameter is left
        	// unchanged.
        	Map<String, Object> tmpParamMap = new HashMap<>(paraMap.size());
        	tmpParamMap.putAll(paraMap);
            tmpParamMap.put("key", key);
            tmpParamMap.put("isPC", false);
            // Every generic tap opens the same form id, "er_externalsystem". The tapped key passed
            // under "key" is what tells the opened page which entry was chosen, and "formType" is
            // passed as given.
            tmpParamMap.put("formId", "er_externalsystem");
            tmpParamMap.put("formName", ResManager.loadKDString("商旅", "TripBooknavigationEdit_0", "fi-er-formplugin", new Object[0]));
            tmpParamMap.put("formType", "5");
            TripCommonUtil.openTripPage(this.getView(), tmpParamMap);
        }
    }
    
    /**
     *点击时校验相关信息，以及是否打开对应的页面
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // validateBizInfo returns true when the tap must be stopped, and that value becomes the
        // event's cancel flag. Supplier lookup and the grant check run only for taps that pass
        // this check.
        boolean isCancel = TripCommonUtil.validateBizInfo(key, this.getView());
        evt.setCancel(isCancel);
        if (!isCancel) {
        	String server = "";
        	DynamicObjectCollection servers = null;
        	boolean loginExternalPlat = false;
        	// The checks run in a fixed order: the "corp" prefix first, then substring tests for
        	// "travelnoone", "didi" and "gaode", and then membership in the remaining arrays. The
        	// first match wins, so "flexpanelapdidicar" counts as DIDI because it contains "didi".
        	if (key != null && key.startsWith("corp")) {
				servers = TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
				// Keys in the corp and travelnoone groups leave loginExternalPlat false, while
				// every later supplier sets it true. The flag reaches openRemindPage as the string
				// "true" or "false".
				server = Supplier.XIECHENG.name();
			} else if (key != null && key.contains("travelnoone")) {
				servers = TripUserGrantUtils.getServers(Supplier.CHAILVYIHAO.name());
				server = Supplier.CHAILVYIHAO.name();
			} else if (key != null && key.contains("didi")) {
				servers = TripUserGrantUtils.getServers(Supplier.DIDI.name()); 
				server = Supplier.DIDI.name();
				loginExternalPlat = true;
			} else if (key != null && key.contains("gaode")) {
				servers = TripUserGrantUtils.getServers(Supplier.GAODE.name()); 
				server = Supplier.GAODE.name();
				loginExternalPlat = true;
			} else if (Arrays.asList(dtgControlIds).contains(key)) {
				servers = TripUserGrantUtils.getServers(Supplier.TONGCHENG.name()); 
				server = Supplier.TONGCHENG.name();
				loginExternalPlat = true;
			} else if (Arrays.asList(aliControlIds).contains(key)) {
				servers = TripUserGrantUtils.getServers(Supplier.ALI.name()); 
				server = Supplier.ALI.name();
				loginExternalPlat = true;
			} else if (Arrays.asList(qControlIds).contains(key)) {
				servers = TripUserGrantUtils.getServers(Supplier.QICHENG.name()); 
				server = Supplier.QICHENG.name();
				loginExternalPlat = true;
			} else if (Arrays.asList(fjControlIds).contains(key)) {
				servers = TripUserGrantUtils.getServers(Supplier.FANJIA.name()); 
				server = Supplier.FANJIA.name();
				loginExternalPlat = true;
			} else if (Arrays.asList(meiyaControlIds).contains(key)) {
				servers = TripUserGrantUtils.getServers(Supplier.MEIYA.name()); 
				server = Supplier.MEIYA.name();
				loginExternalPlat = true;
			} else if (Arrays.asList(mtControlIds).contains(key)) {
				servers = TripUserGrantUtils.getServers(Supplier.MEITUAN_NEW.name()); 
				server = Supplier.MEITUAN_NEW.name();
				loginExternalPlat = true;
			} else if (Arrays.asList(tripBizControlIds).contains(key)) {
				// This branch looks up TRIPBIZ by getValue(), while every other branch uses the
				// enum constant's name().
				servers = TripUserGrantUtils.getServers(Supplier.TRIPBIZ.getValue()); 
				server = Supplier.TRIPBIZ.getValue();
				loginExternalPlat = true;
			}
        	// Keys that match no branch, such as the "bee_" and "flex_bee" ones, leave servers
        	// null. The grant step is then skipped and the tap keeps the cancel value set above.
        	if (CollectionUtils.isNotEmpty(servers)) {
				boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);
	        	if (grant) {
	        		// When judgeIsOpenPage reports true, a reminder page is opened for the
	        		// supplier and key, with this plugin passed in.
	        		TripUserGrantUtils.openRemindPage(Boolean.FALSE.booleanValue(), this.getView(), Boolean.FALSE.booleanValue(), server, this, loginExternalPlat ? "true" : "false",key);
	        	}
	        	// This overrides the earlier cancel flag. If grant is true, the tap stops here
	        	// because the reminder page took over. If grant is false, the tap goes on to
	        	// click.
	        	evt.setCancel(grant);
        	}
        	
        }
    }

    @Override
    public void afterCreateNewData(EventObject arg0) {
    	super.afterCreateNewData(arg0);
    	// Panel hiding on this page is left entirely to TripCommonUtil, which works on the current
    	// view.
    	TripCommonUtil.controlBusinessTrealPanleHiding(this.getView());
    }
	
	/**
	 * 转到相应页面页面
	 * @param formModel
	 */
	public void showPage(FormModel formModel) {
		// A null model is ignored and nothing is shown.
		if (formModel == null) {
			return;
		}
        String formId = formModel.getFormId();
        if (StringUtils.isEmpty(formId)) {
        	// An empty form id shows the localized message "TripBooknavigationEdit_1" in place of
        	// opening a page.
        	this.getView().showMessage(ResManager.loadKDString("敬请期待", "TripBooknavigationEdit_1", "fi-er-formplugin", new Object[0]));
        	return;
        }
        
        // Any model with a form id is opened through ShowPageUtils, with this plugin passed as the
        // owner.
        ShowPageUtils.showPage(formModel,this);
	}


}
