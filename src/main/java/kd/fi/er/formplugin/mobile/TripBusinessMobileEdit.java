/*
 * Drives the mobile travel-business home page: it fills the date, banner and greeting labels,
 * shows or hides each supplier's booking tiles from per-supplier enable flags, shows the overdue
 * order count and amount, and routes every tile click. A click first passes through beforeClick,
 * which may cancel it or replace it with a supplier reminder page. It then reaches click, which
 * sends service-phone buttons to a modal and every other key to openTripPage. openTripPage handles
 * help, order-list and single-purpose keys itself and passes booking keys to
 * handleBookingBillEvent, which chooses between vehicle-type selection, direct supplier login, and
 * selecting or creating a travel requisition. Forms opened with a callback return through
 * closedCallBack, which may open the chosen page, a new requisition or a daily vehicle bill; the
 * static key arrays and maps are shared by all instances and decide both which controls get
 * listeners and which branch a key takes.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErTripMobPersonSettingUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Mobile bill plug-in that is its own click listener, so every key added through addClickListeners
 * or addClickListener below ends up in beforeClick and then click.
 */
public class TripBusinessMobileEdit extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(TripBusinessMobileEdit.class);

    /**
     * Maps control keys of the regular home page to the page that showPage(String) opens for them.
     * It is filled once in the static block and read by every instance, and its key set also
     * becomes the first batch of click listeners.
     */
    protected static final Map<String,MainPageModel> controlMap = new HashMap<>();
    /**
     * Holds the same entries as controlMap except floatbuttonap, which opens the daily add-new
     * dialog; showPage(String) uses it instead of controlMap when isDailyExpense finds the daily
     * main page above this view.
     */
    protected static final Map<String,MainPageModel> dailyControlMap = new HashMap<>();
    /**
     * Banner image paths; beforeBindData picks one index at random on every bind, so the array
     * length sets the range of that index.
     */
    protected static final String[] backgroundImageArray = new String[]{"/images/mobile/banner/banner1_2x.jpg","/images/mobile/banner/banner2_2x.jpg","/images/mobile/banner/banner3_2x.jpg","/images/mobile/banner/banner4_2x.jpg","/images/mobile/banner/banner5_2x.jpg","/images/mobile/banner/banner6_2x.jpg","/images/mobile/banner/banner7_2x.jpg","/images/mobile/banner/banner8_2x.jpg"};
    /**
     * Greeting lines for citylabel. All but one are read from ErTripMobPersonSettingUtil when the
     * class initialises, so they stay fixed for as long as the class is loaded, and one line is
     * picked at random on each bind.
     */
    protected static final String[] wordArray = new String[]{ErTripMobPersonSettingUtil.getwordArray1(),ErTripMobPersonSettingUtil.getwordArray2(),"Life Writes the Best Stories",ErTripMobPersonSettingUtil.getwordArray3(),ErTripMobPersonSettingUtil.getwordArray4(),ErTripMobPersonSettingUtil.getwordArray5(),ErTripMobPersonSettingUtil.getwordArray6(),ErTripMobPersonSettingUtil.getwordArray7(),ErTripMobPersonSettingUtil.getwordArray8(),ErTripMobPersonSettingUtil.getwordArray9(),ErTripMobPersonSettingUtil.getwordArray10(),ErTripMobPersonSettingUtil.getwordArray11(),ErTripMobPersonSettingUtil.getwordArray12(),ErTripMobPersonSettingUtil.getwordArray13(),ErTripMobPersonSettingUtil.getwordArray14()};
    /**
     * These keys get click listeners, and membership here makes openTripPage hand the click to
     * handleBookingBillEvent. Keys outside this array and the other supplier arrays checked there,
     * such as travelnoone_meal or travelnoone_list, are handled inside openTripPage instead.
     */
    protected static final String[] tripControlIds = new String[] {"bee_domair","bee_intair","bee_hotel","bee_train","bee_car","flex_beetrain","flex_beecar","corp_domair","corp_hotel","corp_car","corp_train","corp_home"
                                                                  ,"travelnoone_domair","travelnoone_hotel","travelnoone_train","travelnoone_car","travelnoone_home"};
    /**
     * handleBookingBillEvent applies its single-requisition rule to these keys, getNumber maps
     * them to Supplier.CHAILVYIHAO, and beforeClick uses them to choose that supplier's grant
     * check.
     */
    protected static final String[] travelnooneKeys = new String[] {"travelnoone_domair","travelnoone_hotel","travelnoone_train","travelnoone_car","travelnoone_meal","travelnoone_home"};
    /**
     * These keys are registered for clicks and used by beforeClick and getNumber. None of them is
     * in the booking groups tested by openTripPage, so their clicks end in that method's didi
     * branch.
     */
    protected static final String[] didiControlIds = new String[] {"didi_car","didi_carlabelap","didi_list","didi_listabelap","didi_home","didi_train","didi_domair","didi_domhotel"};
    /**
     * Only getNumber reads this array; the same keys get their listeners through tripControlIds
     * and the extra key list in registerListener.
     */
    protected static final String[] beeControlIds = new String[] {"bee_domair","bee_intair","bee_car","bee_train","bee_list"};
    /**
     * beforeClick runs the grant check for every key here except corp_list, and getNumber maps
     * these keys to Supplier.XIECHENG.
     */
    protected static final String[] corpControlIds = new String[] {"corp_home","corp_domair","corp_hotel","corp_car","corp_train","corp_list","corp_home"};
    /**
     * Each per-supplier key group from here on is registered for clicks and checked by beforeClick
     * to choose the supplier whose grant reminder may open. Except for mtControlIds, whose keys
     * stay in the mt_ branch of openTripPage, membership sends a click on to
     * handleBookingBillEvent.
     */
    protected static final String[] dtgControlIds = new String[] {"dtg_home","dtg_plane_in","dtg_plane_out","dtg_hotel_in","dtg_hotel_out","dtg_car","dtg_train","dtg_list"};
    protected static final String[] aliControlIds = new String[] {"ali_home","ali_plane","ali_hotel","ali_car","ali_train","ali_list"};
    protected static final String[] qControlIds = new String[] {"qicheng_home","qicheng_domair","qicheng_intair","qicheng_domhotel","qicheng_train","qicheng_car","qicheng_domairorder"};
    protected static final String[] meiyaControlIds = new String[] {"meiya_home","meiya_plane","meiya_hotel","meiya_train","meiya_list"};
    protected static final String[] mtControlIds = new String[] {"mt_home", "mt_domair", "mt_hotel", "mt_train", "mt_dinner"
    };
    protected static final String[] fjControlIds = new String[] {"fj_home","fj_domair","fj_domhotel","fj_train","fj_car"};
    protected static final String[] tripBizControlIds = new String[] {"tripbiz_home", "tripbiz_domair", "tripbiz_hotel", "tripbiz_train", "tripbiz_list"};
    protected static final String[] cxControlIds = new String[] {"cx_home", "cx_plane_in", "cx_plane_out", "cx_hotel_in", "cx_hotel_out", "cx_car", "cx_train"};

    /**
     * Unmodifiable set of keys that, once inside handleBookingBillEvent and past the car step, go
     * straight to TripSSOUtils.commonLogin without the _meal and requisition checks that
     * prefix-matched keys must pass. Some entries, such as didi_home and mt_home, are caught
     * earlier by openTripPage and never reach that check.
     */
    private static final Set<String> DIRECT_JUMP_CONTROLS = Collections.unmodifiableSet(Arrays.stream(new String[] {"travelnoone_home","corp_home"
            ,"didi_home","dtg_home","dtg_car","dtg_list","ali_home","ali_car","ali_list","qicheng_home","qicheng_domairorder","meiya_list","meiya_home"
            ,"tripbiz_home", "tripbiz_list", "mt_home", "cx_home"})
            .collect(Collectors.toSet()));

    static {
        // Runs once per class load. The boolean given here becomes the FormModel callback flag in
        // showPage(String), and closedCallBack expects the add-new dialog to return a FormModel
        // under the action id er_addNew_dialog or er_addNew_dialog_daily.
        controlMap.put("floatbuttonap",new MainPageModel("er_addNew_dialog",ResManager.loadKDString("新增","TripBusinessMobileEdit_15","fi-er-formplugin",new Object[0]),"5",true));

        Map<String, Object> customParam = new HashMap<>();
        customParam = new HashMap<>();
        customParam.put("isRealTime",true);
        customParam.put("isOverdue",true);
        // Both overdue tiles are built from the same customParam instance, which carries
        // isRealTime and isOverdue.
        controlMap.put("flex_overduecount",new MainPageModel("er_vieworder",ResManager.loadKDString("查看订单","TripBusinessMobileEdit_16","fi-er-formplugin",new Object[0]),"5",false,customParam));
        controlMap.put("flex_overdueamount",new MainPageModel("er_vieworder",ResManager.loadKDString("查看订单","TripBusinessMobileEdit_16","fi-er-formplugin",new Object[0]),"5",false,customParam));

        // A fresh map is needed so that flex_overdue_more carries isRealTime without isOverdue;
        // adding to the previous map would also change the parameters the two overdue tiles were
        // built with.
        customParam = new HashMap<>();
        customParam.put("isRealTime",true);
        controlMap.put("flex_overdue_more",new MainPageModel("er_vieworder",ResManager.loadKDString("查看订单","TripBusinessMobileEdit_16","fi-er-formplugin",new Object[0]),"5",false,customParam));

        // This copy must run after controlMap is complete, so all overdue entries are taken over
        // before floatbuttonap is replaced with the daily dialog.
        dailyControlMap.putAll(controlMap);
        dailyControlMap.put("floatbuttonap",new MainPageModel("er_addNew_dialog_daily",ResManager.loadKDString("新增","TripBusinessMobileEdit_15","fi-er-formplugin",new Object[0]),"5",true));
    }
    
    
    @Override
    public void registerListener(EventObject e) {
		
		// The listener list for the controlMap keys comes from its key set, so adding an entry in
		// the static block is enough to make that control clickable.
		Set<String> controlIdSet = controlMap.keySet();
		String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
		this.addClickListeners(controlIds);

		// Every supplier array except beeControlIds and corpControlIds is registered directly;
		// those keys get their listeners through tripControlIds and the explicit list below.
		this.addClickListeners(tripControlIds);
		this.addClickListeners(didiControlIds);
		this.addClickListeners(dtgControlIds);
		this.addClickListeners(aliControlIds);
		this.addClickListeners(qControlIds);
		this.addClickListeners(meiyaControlIds);
		this.addClickListeners(mtControlIds);
		this.addClickListeners(fjControlIds);
		this.addClickListeners(tripBizControlIds);
		this.addClickListeners(cxControlIds);

		// Keys that are in none of the arrays above but still need clicks: the help images, order
		// lists, meal, guide and the remaining car and dinner tiles. Their handling lives in
		// openTripPage.
		this.addClickListeners(new String[] { "imag_help1", "imag_help2", "flex_overduecount", "flex_overdueamount", "labelap_myorder" ,"flex_overdue_more", "bee_list","travelnoone_car","travelnoone_list","corp_list","meituan_dinner","mt_dinner","travelnoone_meal","corp_home","travelnoone_home","travelnoone_guide","gaode_car","gaode_list"});

		// Service-phone buttons are looked up one at a time and get a listener only when the form
		// contains them; click maps each of these keys to a service name for show.
		Button xiecheng = this.getControl("xiecheng");
		if (null != xiecheng) {
			xiecheng.addClickListener(this);
		}

		Button zhongxing = this.getControl("zhongxing");
		if (null != zhongxing) {
			zhongxing.addClickListener(this);
		}

		Button no1 = this.getControl("no1");
		if(null != no1) {
			no1.addClickListener(this);
		}

		Button diditel = this.getControl("diditel");
		if(null != diditel) {
			diditel.addClickListener(this);
		}

        Button meituanTel = this.getControl("meituantel");
        if(null != meituanTel){
            meituanTel.addClickListener(this);
        }
        Button gaodetel = this.getControl("gaodetel");
        if (null != gaodetel) {
            gaodetel.addClickListener(this);
        }

		Button dtgDel = this.getControl("dtgtel");
		if(null != dtgDel){
			dtgDel.addClickListener(this);
		}

		Button aliDel = this.getControl("alitel");
		if(null != aliDel){
			aliDel.addClickListener(this);
		}

		Button qichengtel = this.getControl("qichengtel");
		if(null != qichengtel){
			qichengtel.addClickListener(this);
		}

		Button meiyatel = this.getControl("meiyatel");
		if(null != meiyatel){
			meiyatel.addClickListener(this);
		}

		Button mttel = this.getControl("mttel");
		if (null != mttel){
			mttel.addClickListener(this);
		}

		Button fjtel = this.getControl("fjtel");
		if(null != fjtel){
			fjtel.addClickListener(this);
		}

		Button tripBizTel = this.getControl("tripbiztel");
		if (null != tripBizTel) {
			tripBizTel.addClickListener(this);
		}

		Button cxTel = this.getControl("cxtel");
		if (null !=cxTel) {
			cxTel.addClickListener(this);
		}

    }

    /**
     * Decides before click whether a click may go ahead: validateBizInfo can cancel it outright,
     * and otherwise a supplier grant reminder may take its place.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
		// A true result from validateBizInfo cancels the click, and the grant logic below is then
		// skipped.
		boolean isCancel = TripCommonUtil.validateBizInfo(key, this.getView());
		evt.setCancel(isCancel);

		if (!isCancel) {
			// server stays empty and servers stays null for keys in no supplier group, such as the
			// help images or overdue tiles, so their click goes ahead unchanged.
			String server = "";
			DynamicObjectCollection servers = null;
			boolean loginExternalPlat = false;
			// The branches are tried in order and the first group that contains the key wins. Each
			// branch fills servers from TripUserGrantUtils.getServers for its supplier and may set
			// loginExternalPlat, which the reminder page later receives as the string true or
			// false.
			if (Arrays.asList(travelnooneKeys).contains(key) && !StringUtils.equalsAny(key,
					new CharSequence[] { "travelnoone_list", "travelnoone_guide" })) {
				servers = TripUserGrantUtils.getServers(Supplier.CHAILVYIHAO.name());
				server = Supplier.CHAILVYIHAO.name();

			} else if (Arrays.asList(didiControlIds).contains(key)
					&& !StringUtils.equalsAny(key, new CharSequence[] { "didi_list", "didi_listabelap" })) {
				servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
				server = Supplier.DIDI.name();
				loginExternalPlat = true;

			} else if (Arrays.asList(corpControlIds).contains(key)
					&& !StringUtils.equalsAny(key, new CharSequence[] { "corp_list" })) {
				// corp_list is the only corp key that bypasses the reminder check.
				servers = TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
				server = Supplier.XIECHENG.name();

			} else if (key.startsWith("gaode_")) {
				// This group is matched by prefix rather than by an array, so every key starting
				// with gaode_, including gaode_list, goes through the grant check.
				servers = TripUserGrantUtils.getServers(Supplier.GAODE.name());
				server = Supplier.GAODE.name();
				loginExternalPlat = true;

			} else if (Arrays.asList(dtgControlIds).contains(key)
					&& !StringUtils.equalsAny(key, new CharSequence[] { "dtg_list" })) {
				servers = TripUserGrantUtils.getServers(Supplier.TONGCHENG.name());
				server = Supplier.TONGCHENG.name();
				loginExternalPlat = true;

			} else if (Arrays.asList(aliControlIds).contains(key)
					&& !StringUtils.equalsAny(key, new CharSequence[] { "ali_list" })) {
				servers = TripUserGrantUtils.getServers(Supplier.ALI.name());
				server = Supplier.ALI.name();
				loginExternalPlat = true;

			} else if (Arrays.asList(fjControlIds).contains(key)) {
				servers = TripUserGrantUtils.getServers(Supplier.FANJIA.name());
				server = Supplier.FANJIA.name();
				loginExternalPlat = true;

			} else if (Arrays.asList(qControlIds).contains(key)
					&& !StringUtils.equalsAny(key, new CharSequence[] { "qicheng_domairorder" })) {
				servers = TripUserGrantUtils.getServers(Supplier.QICHENG.name());
				server = Supplier.QICHENG.name();
				loginExternalPlat = true;

			} else if (Arrays.asList(meiyaControlIds).contains(key)
					&& !StringUtils.equalsAny(key, new CharSequence[] { "meiya_list" })) {
				servers = TripUserGrantUtils.getServers(Supplier.MEIYA.name());
				server = Supplier.MEIYA.name();
				loginExternalPlat = true;

			} else if (Arrays.asList(mtControlIds).contains(key)) {
				servers = TripUserGrantUtils.getServers(Supplier.MEITUAN_NEW.name());
				server = Supplier.MEITUAN_NEW.name();
				loginExternalPlat = true;

			} else if (Arrays.asList(tripBizControlIds).contains(key)) {
				// TRIPBIZ and CHENGXI are identified by getValue() rather than name(), matching
				// how afterCreateNewData reads their flag maps.
				servers = TripUserGrantUtils.getServers (Supplier.TRIPBIZ.getValue());
				server = Supplier.TRIPBIZ.getValue();
				loginExternalPlat = true;

			} else if (Arrays.asList(cxControlIds).contains(key)) {
				servers = TripUserGrantUtils.getServers (Supplier.CHENGXI.getValue());
				server = Supplier.CHENGXI.getValue();
				loginExternalPlat = true;
			}
			// A null or empty server list means there is nothing to check for this supplier, so
			// the cancel flag set above stays false.
			if (CollectionUtils.isNotEmpty(servers)) {
				// judgeIsOpenPage decides whether the reminder is due; when it is, the reminder
				// opens with this plug-in as owner and with the original key, so the intended
				// action can be identified later.
				boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);
				if (grant) {
					// 弹框使用说明界面
					TripUserGrantUtils.openRemindPage(Boolean.FALSE, this.getView(), Boolean.FALSE, server, this,
							loginExternalPlat ? "true" : "false", key);
				}
				// Setting cancel to grant means a shown reminder replaces the click, while a false
				// result lets click run as normal.
				evt.setCancel(grant);
			}
		}
    }

    /**
     * Service-phone keys open the modal service form with a service name, and any other key goes
     * to openTripPage; meituantel and mttel both pass the same service name.
     */
    @Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "zhongxing":
			show("zhongxing");
			return;
		case "xiecheng":
			show("xiecheng");
			return;
		case "no1":
			show("no1");
			return;
		case "diditel":
			show("didi");
			return;
		case "meituantel":
			show("meituan");
			return;
		case "gaodetel":
			show("gaode");
			return;
		case "dtgtel":
			show("tongcheng");
			return;
		case "alitel":
			show("ali");
			return;
		case "qichengtel":
			show("qicheng");
			return;
		case "meiyatel":
			show("meiya");
			return;
		case "mttel":
			show("meituan");
			return;
		case "fjtel":
			show("fj");
			return;
		case "tripbiztel":
			show("tripbiz");
			return;
		case "cxtel":
			show("cx");
			return;
		default:
			openTripPage(evt, key);
		}
	}

	/**
	 * Keys in none of the booking groups (tripControlIds and the dtg, ali, q, fj, meiya, tripBiz
	 * and cx arrays) are handled here one case at a time, each case returning, and keys in those
	 * groups fall through to handleBookingBillEvent. customParam starts with isPC false and is
	 * only used by the bee_list and travelnoone cases.
	 */
	private void openTripPage(EventObject evt, String key) {
		Map<String, Object> customParam = new HashMap<>();
		customParam.put("isPC", false);
		if (!(Arrays.asList(tripControlIds).contains(key)) && !(Arrays.asList(dtgControlIds).contains(key))
				&& !(Arrays.asList(aliControlIds).contains(key)) && !(Arrays.asList(qControlIds).contains(key))
				&& !(Arrays.asList(fjControlIds).contains(key)) && !(Arrays.asList(meiyaControlIds).contains(key))
				&& !(Arrays.asList(tripBizControlIds).contains(key)) && !(Arrays.asList(cxControlIds).contains(key))) {

			// Both help images open the tips form modally; closedCallBack only acts on that form's
			// return if it is a Map carrying isApply.
			if ("imag_help1".equalsIgnoreCase(key) || "imag_help2".equalsIgnoreCase(key)) {
				showDialog("er_triptips");
				return;
			}
			// Reads the current user's number from the cached bos_user record and opens the
			// external-system form, passing the invoke class name and business type as parameters
			// for that form to use.
			if ("bee_list".equalsIgnoreCase(key)) {
				QFilter[] qFilters1 = new QFilter[] { new QFilter("id", "=", CommonServiceHelper.getCurrentUserID()) };
				DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number",
						qFilters1);
				customParam.put("employeeNumber", userObject.getString("number"));
				customParam.put("externalInvokeClass", "kd.fi.er.business.externalsystem.BeeToCInvoke");
				customParam.put("businessType", "domairorder");
				showPage(new FormModel("er_externalsystem", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16",
						"fi-er-formplugin", new Object[0]), "5", false, customParam));
				return;
			}
			// Logs in through the CTripService with InitPage MyOrder and the user's number,
			// passing this view, the mobile flag and the target page name alongside.
			if ("corp_list".equalsIgnoreCase(key)) {
				Map<String, Object> params = new HashMap<>();
				params.put("InitPage", "MyOrder");
				params.put("employeeNumber", UserServiceHelper
						.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
				params.put("view", this.getView());
				params.put("isPC", false);
				params.put("tohtml", "logindetail.html");
				ITripService tripService = TripServiceFactory.getTripService("CTripService");
				tripService.login(params);
				return;
			}
			// Keys are matched by the substring travelnoone and mapped to a function name for
			// TripCommonUtil.openURL; a key missing from the map opens nothing, yet still returns
			// here.
			if (key.contains("travelnoone")) {
				Map<String, String> travelnooneMap = new HashMap<>();
				travelnooneMap.put("travelnoone_list", "orderlist");
				travelnooneMap.put("travelnoone_car", "car");
				travelnooneMap.put("travelnoone_meal", "meal");
				travelnooneMap.put("travelnoone_guide", "guide");
				// bills holds the user's travel requisitions for this supplier; with none and the
				// car key, the requisition-create form opens modally with callback instead of the
				// supplier page.
				List<Map<String, Object>> bills = TripReqSelectPlugin.getData(Supplier.CHAILVYIHAO.name());
				if ((bills == null || bills.isEmpty()) && "travelnoone_car".equals(key)) {
					Map<String, Object> paramMap = null;
					paramMap = new HashMap<>();
					paramMap.put("showType", ShowType.Modal);
					paramMap.put("needCallBack", true);
					paramMap.put("formId", "er_tripreq_create");
					ShowPageUtils.showMobileForm(paramMap, this);
					return;
				}
				// At most one entry can match because map keys are distinct, and the employee
				// number is looked up only for that match.
				for (Map.Entry<String, String> entry : travelnooneMap.entrySet()) {
					String travelnooneKey = entry.getKey();
					String travelnooneValue = entry.getValue();
					if (travelnooneKey.equals(key)) {
						customParam.put("employeeNumber", UserServiceHelper
								.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
						TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), travelnooneValue, customParam, this.getView());
					}
				}
				return;
			}
			// Any remaining key containing didi goes to TripSSOUtils.didiLogin together with the
			// view.
			if (key.contains("didi")) {
				TripSSOUtils.didiLogin(key, this.getView());
				return;
			}
			// meituan_dinner lands here and opens that supplier's URL with an empty parameter map.
			if (key.startsWith("meituan_")) {
				TripCommonUtil.openURL(Supplier.MEITUAN.name(), "dinnner", new HashMap<>(), this.getView());
				return;
			}
			// mt_ keys, including mt_dinner, build a parameter map from the cached user's number
			// and name, plus the key and view, and hand it to TripCommonUtil.openTripPage.
			if (key.startsWith("mt_")) {
				Map<String, Object> params = new HashMap<>();
				QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", CommonServiceHelper.getCurrentUserID()) };
				DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number,name",
						qFilters);
				params.put("employeeNumber", userObject.getString("number"));
				params.put("key", key);
				params.put("isPC", false);
				params.put("staffNum", userObject.getString("number"));
				params.put("staffName", userObject.getString("name"));
				params.put("view", this.getView());
				TripCommonUtil.openTripPage(this.getView(), params);
				return;
			}
			// Keys starting with gaode_ open through the field-mapping login for that supplier.
			if (key.startsWith("gaode_")) {
				TripCommonUtil.openFieldMappingLogin(this.getView(), key, Supplier.GAODE.name());
				return;
			}
			// Anything left, such as floatbuttonap or the overdue tiles, is looked up in
			// controlMap or dailyControlMap. A key in neither, such as labelap_myorder, opens
			// nothing because showPage ignores a null model.
			showPage(key);
			return;
		}
		handleBookingBillEvent(evt, key);
	}
    
    /**
     * Opens the customer-service phone form modally with the service name as indexservice. The
     * cast requires createFormShowParameter to return a MobileFormShowParameter for this form id;
     * any other type would throw ClassCastException.
     */
    private void show(String service) {    	
    	Map<String, Object> para = new HashMap();
    	
    	para.put("formId", "er_customer_service_tel");
    	MobileFormShowParameter formshow = (MobileFormShowParameter) FormShowParameter.createFormShowParameter(para);
		formshow.setCustomParam("indexservice", service);
		formshow.getOpenStyle().setShowType(ShowType.Modal);	
		this.getView().showForm(formshow);
    	
    }

	/**
	 * Opens the given form modally with close-callback action id callBackName, so whatever it
	 * returns passes through closedCallBack.
	 */
	private void showDialog(String fid) {
		Map<String, Object> para = new HashMap();
		para.put("formId", fid);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * Chooses the booking path for a supplier key in steps that each end the method. Car keys go
	 * to vehicle-type choice or straight to the supplier URL, direct-jump keys log in through SSO,
	 * and otherwise the user's requisitions decide between choosing one, forwarding the single
	 * one, or creating one. paramMap and customParam are shared by the steps, and customParam
	 * always carries the key.
	 */
	private void handleBookingBillEvent(EventObject evt, String key) {

		Map<String, Object> paramMap = null;
		paramMap = new HashMap<>();
		paramMap.put("showType", ShowType.Modal);
		Map<String, Object> customParam = new HashMap();
		customParam.put("key", key);
		paramMap.put("customParam", customParam);
		// number is the supplier identifier from getNumber and is null for keys outside its
		// groups; it filters both the vehicle settings and the requisition data below.
		String number = getNumber(key);

		// Car keys whose supplier is not excluded by name enter here. For example, bee_car gets
		// number ZHONGXING and corp_car gets XIECHENG, while dtg_car and ali_car skip this step
		// and reach the direct-jump check.
		if (key.contains("_car") && !key.contains("dtg") && !key.contains("ali") && !key.contains("qicheng_")
				&& !key.contains("fj_") && !key.contains("mt_") && !key.contains("meiya")) {
			QFilter qA = new QFilter("enable", "=", "1");
			QFilter qB = new QFilter("server", "=", number);
			Map<Object, DynamicObject> dynamices = BusinessDataServiceHelper.loadFromCache(
					"er_trip_vehicle_setting", "id,number,name,vehicletype", new QFilter[] { qA, qB }, "number");
			// With no enabled vehicle setting for this supplier there is nothing to choose, so the
			// supplier's car page opens directly with the user's number.
			if (null == dynamices || dynamices.isEmpty()) {

				Map<String, Object> travelnoCustomParam = new HashMap<>();
				travelnoCustomParam.put("isPC", false);
				travelnoCustomParam.put("employeeNumber", UserServiceHelper
						.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
				TripCommonUtil.openURL(number, "car", travelnoCustomParam, this.getView());
				return;
			}
			// Otherwise the car-type selection form opens with callback, and closedCallBack turns
			// an isApply answer from it into a daily vehicle bill when the returned formid is
			// er_dailyvehicle_create.
			paramMap.put("needCallBack", true);
			paramMap.put("formId", "er_trip_cartype_sel");
			customParam.put("number", number);
			ShowPageUtils.showMobileForm(paramMap, this);
			return;
		}

		// By Java precedence this reads as set membership OR (prefix match AND not _meal AND no
		// requisition needed), so listed keys log in here once they reach this check, while
		// prefix-matched keys do so only when isNeedTripReqBill is false. For example, corp_domair
		// logs in directly for a company control type of 0 but goes on to the requisition checks
		// for type 2. Short-circuiting means isNeedTripReqBill is queried only for prefix-matched,
		// non-meal keys outside the set.
		if (DIRECT_JUMP_CONTROLS.contains(key) ||
					(key.startsWith("corp_")
						|| key.startsWith("travelnoone_")
						|| key.startsWith("dtg_")
						|| key.startsWith("ali_")
						|| key.startsWith("qicheng_")
						|| key.startsWith("fj_")
						|| key.startsWith("meiya_")
						|| key.startsWith("tripbiz_")
						|| key.startsWith("cx_")) // 注意，有不需跳转的添加到 endWith 中
						&& !key.endsWith("_meal") && !isNeedTripReqBill() ){
			TripSSOUtils.commonLogin(key,this.getView());
			return;
		}

		// The requisitions returned for this supplier decide the remaining steps by their count.
		List<Map<String, Object>> bills = TripReqSelectPlugin.getData(number);
		// Non-travelnoone keys open the selection list as soon as one requisition exists, while
		// travelnooneKeys need two or more. For example, bee_hotel with one bill opens
		// er_tripreq_sel, whereas a travelnoone key past the login step with one bill goes to the
		// next block, and either opens the list with two.
		if (bills != null && ((!Arrays.asList(travelnooneKeys).contains(key) && !bills.isEmpty())
				|| (Arrays.asList(travelnooneKeys).contains(key) && bills.size() > 1))) {
			paramMap.put("needCallBack", true);
			paramMap.put("formId", "er_tripreq_sel");
			customParam.put("bills", bills);
			ShowPageUtils.showMobileForm(paramMap, this);
			return;
		}

		// With exactly one requisition, its business-section info is looked up by the bill's
		// formid and id and put into the URL parameters after isPC and the employee number, so its
		// keys win on any clash.
		if (bills != null && Arrays.asList(travelnooneKeys).contains(key) && bills.size() == 1) {
			// 差旅易号，获取选中行日期传递到差旅易号
			Map<String, Object> paraMap = TripCommonUtil.getBusinessSectionInfo((String) bills.get(0).get("formid"), Long.valueOf(Long.parseLong(bills.get(0).get("id").toString())));
			Map<String, String> travelnooneMap = new HashMap<>();
			travelnooneMap.put("travelnoone_domair", "domair");
			travelnooneMap.put("travelnoone_hotel", "hotel");
			travelnooneMap.put("travelnoone_train", "train");
			travelnooneMap.put("travelnoone_car", "car");
			travelnooneMap.put("travelnoone_meal", "meal");
			Map<String, Object> travelnoCustomParam = new HashMap<>();
			travelnoCustomParam.put("isPC", false);
			travelnoCustomParam.put("employeeNumber", UserServiceHelper
					.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
			travelnoCustomParam.putAll(paraMap);
			TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), travelnooneMap.get(key), travelnoCustomParam, this.getView());
			return;
		}

		// A null or empty requisition list opens the requisition-create form, and closedCallBack
		// opens a new trip requisition bill when that form answers isApply true.
		if (bills == null || bills.isEmpty()) {
			paramMap.put("needCallBack", true);
			paramMap.put("formId", "er_tripreq_create");
			ShowPageUtils.showMobileForm(paramMap, this);
			return;
		}
	}

	/**
	 * Checks the groups in this order and returns the first match, so a key is mapped by the
	 * earliest array that holds it; keys outside every listed array give null.
	 */
	private String getNumber(String key) {
		if (Arrays.asList(travelnooneKeys).contains(key))
			return Supplier.CHAILVYIHAO.name();
		if (Arrays.asList(didiControlIds).contains(key))
			return Supplier.DIDI.name();
		if (Arrays.asList(beeControlIds).contains(key))
			return Supplier.ZHONGXING.name();
		if (Arrays.asList(corpControlIds).contains(key))
			return Supplier.XIECHENG.name();
		if (Arrays.asList(dtgControlIds).contains(key))
			return Supplier.TONGCHENG.name();
		if (Arrays.asList(aliControlIds).contains(key))
			return Supplier.ALI.name();
		if (Arrays.asList(qControlIds).contains(key))
			return Supplier.QICHENG.name();
		if (Arrays.asList(meiyaControlIds).contains(key))
			return Supplier.MEIYA.name();
		if (Arrays.asList(mtControlIds).contains(key))
			return Supplier.MEITUAN_NEW.name();
		if (Arrays.asList(tripBizControlIds).contains(key))
			return Supplier.TRIPBIZ.getValue();
		if (Arrays.asList(cxControlIds).contains(key))
			return Supplier.CHENGXI.getValue();
		return null;
	}

    /**
     * Handles returns from modal forms: add-new dialogs hand back a FormModel to open, and the
     * requisition and vehicle-type forms hand back a Map whose isApply flag asks for a new bill.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        FormShowParameter viewFormShowParameter = this.getView().getFormShowParameter();
        // Set on every callback, before any branch and whatever the action id.
        viewFormShowParameter.setAppId("18XD+/5EDN8X");
        String actionId = closedCallBackEvent.getActionId();
        if (("er_addNew_dialog".equalsIgnoreCase(actionId) || "er_addNew_dialog_daily".equalsIgnoreCase(actionId)) && closedCallBackEvent.getReturnData() != null) {
            //差旅申请
            FormModel formModel = (FormModel) closedCallBackEvent.getReturnData();
            if (formModel == null) {
                return;
            }
            String formId = formModel.getFormId();
            if (org.apache.commons.lang.StringUtils.isEmpty(formId)) {
                this.getView().showMessage(ResManager.loadKDString("敬请期待", "TripBusinessMobileEdit_17", "fi-er-formplugin", new Object[0]));
                return;
            }
            ShowPageUtils.showPage(formModel, this);
        }
        // This check runs for every action id, so any returned Map with isApply is handled here.
        // formid must then be present too, because toString is called on it.
        if (closedCallBackEvent.getReturnData() != null && closedCallBackEvent.getReturnData() instanceof Map) {
            Map ret = (Map) closedCallBackEvent.getReturnData();
            if (ret.get("isApply") != null ) {
                // isApply is read through toString and parseBoolean, so both Boolean true and the
                // string true, in any case, count as true.
                boolean isApply = Boolean.parseBoolean(ret.get("isApply").toString());
                String formid = ret.get("formid").toString();
                if (isApply) {
                    // Only the car-type selection returning er_dailyvehicle_create leads to a
                    // daily vehicle bill; every other isApply return creates a trip requisition.
                    if(actionId.equals("er_trip_cartype_sel") && formid.equals ("er_dailyvehicle_create")){
                        createDailyVehicleBill();
                    }else {
                        createTripReqBill();
                    }

                    return;
                }
            }
        }
    }

    /**
     * Opens the mobile daily vehicle bill through showPage(FormModel) with an empty parameter map.
     */
    private void createDailyVehicleBill() {

        Map<String, Object> customParam = new HashMap<>();
        FormModel formModel = new FormModel("er_dailyvehiclebill_mob", ResManager.loadKDString("新建用车申请","TripBusinessMobileEdit_19","fi-er-formplugin", new Object[0]), "6", false, customParam);
        showPage(formModel);
    }

    /**
     * 创建差旅申请单
     */
    private void createTripReqBill() {
        // isloan false is the only parameter given to the new mobile trip requisition.
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("isloan", false);
        FormModel formModel = new FormModel("er_tripreqbill_mob", ResManager.loadKDString("新建出差申请", "TripBusinessMobileEdit_18", "fi-er-formplugin", new Object[0]), "6", false, customParam);
        showPage(formModel);
    }

    /**
     * Common exit for opening a page. A null model does nothing, a null or empty formId shows the
     * TripBusinessMobileEdit_17 message, and anything else goes to ShowPageUtils.showPage with
     * this plug-in.
     */
    private void showPage(FormModel formModel) {
        if (formModel == null) {
            return;
        }
        String formId = formModel.getFormId();
        if (org.apache.commons.lang.StringUtils.isEmpty(formId)) {
            this.getView().showMessage(ResManager.loadKDString("敬请期待", "TripBusinessMobileEdit_17", "fi-er-formplugin", new Object[0]));
            return;
        }
        ShowPageUtils.showPage(formModel, this);
    }

    /**
     * Builds a FormModel from the MainPageModel for the key, taking it from dailyControlMap under
     * the daily main page and from controlMap elsewhere; an unknown key leaves the model null.
     */
    private void showPage(String key) {
        boolean result = isDailyExpense(this.getView());
        FormModel formModel = null;
        MainPageModel mainPageModel = null;
        if (result) {
            mainPageModel = dailyControlMap.get(key);
        } else {
            mainPageModel = controlMap.get(key);
        }
        if (mainPageModel != null) {
            formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(), mainPageModel.getFormType(), mainPageModel.getCallBack(), mainPageModel.getCustomParam());
        }

        showPage(formModel);
    }

    /**
     * Walks up the parent chain recursively and compares entity ids without regard to case. For
     * example, this view under a container under er_mainpage_daily returns true on the second
     * step, while a chain that ends without that entity returns false.
     */
    private boolean isDailyExpense(IFormView formView) {
        IFormView parentView = formView.getParentView();
        if (parentView == null) {
            return false;
        }
        if (org.apache.commons.lang.StringUtils.equalsIgnoreCase(parentView.getEntityId(), "er_mainpage_daily")) {
            return true;
        }
        return isDailyExpense(parentView);
    }

    /**
     * Sets the visibility of each supplier panel and its tiles from the enable flags that
     * TripCommonUtil returns per supplier, then fills the overdue count and amount labels.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
	    IFormView view = this.getView();
		// Flags are requested for every value of Supplier.getSupplierKeyMap, and the result is
		// keyed by supplier identifier: most suppliers are read by name(), TRIPBIZ and CHENGXI by
		// getValue().
		Map<String, String> supplierKeyMap = Supplier.getSupplierKeyMap();
	    Map<String, Map<String, Boolean>> map = TripCommonUtil
				.getTripBusinessServerTrialOrg(supplierKeyMap.values().stream().collect(Collectors.toList()));
	    // With a null or empty result every panel keeps its default visibility, and only the
	    // overdue labels below are set.
	    if (map != null && map.size() > 0) {
		    //bee_flexpanel 是否展示
		    Map<String, Boolean> beemap = map.get(Supplier.ZHONGXING.name());
			// For this panel and the next two, a missing supplier map hides the whole panel; later
			// panels either treat an empty map the same way or hide only when the map is present
			// but empty.
			if (null != beemap) {
				if (null == beemap.get("enabledomestic") || !beemap.get("enabledomestic")) {
					view.setVisible(false, "flex_beedomair");
				}
				if (null == beemap.get("enableinternational") || !beemap.get("enableinternational")) {
					view.setVisible(false, "flex_beeintair");
				}
				if (null == beemap.get("enablehotel") || !beemap.get("enablehotel")) {
					view.setVisible(false, "flex_beehotel");
				}
				if (null == beemap.get("enabletrain") || !beemap.get("enabletrain")) {
					view.setVisible(false, "flex_beetrain");
				}
				if (null == beemap.get("enablecar") || !beemap.get("enablecar")) {
					view.setVisible(false, "flex_beecar");
				}
				TripCommonUtil.getServerMapValueSet(view, beemap, "beeflexpanel");
			} else {
				view.setVisible(false, "beeflexpanel");
			}
		
		    //corp_flexpanel 是否展示
		    Map<String, Boolean> corpmap = map.get(Supplier.XIECHENG.name());
			if (null != corpmap) {
				// The air tile is hidden if either flag is missing or both are false. For example,
				// enabledomestic true with enableinternational false keeps it, but an absent
				// enableinternational hides it; the hotel tile follows the same rule.
				if (null == corpmap.get("enabledomestic") || null == corpmap.get("enableinternational") || (
						!corpmap.get("enabledomestic") && !corpmap.get("enableinternational"))) {
					view.setVisible(false, "flex_corpdomair");
				}
				if (null == corpmap.get("enablehotel") || null == corpmap.get("enableinternationalhotel") || (
						!corpmap.get("enablehotel") && !corpmap.get("enableinternationalhotel"))) {
					view.setVisible(false, "flex_corphotel");
				}
				if (null == corpmap.get("enablecar") || !corpmap.get("enablecar")) {
					view.setVisible(false, "flex_corpcar");
				}
				if (null == corpmap.get("enabletrain") || !corpmap.get("enabletrain")) {
					view.setVisible(false, "flex_corptrain");
				}
				TripCommonUtil.getServerMapValueSet(view, corpmap, "corpflexpanel");
			} else {
				view.setVisible(false, "corpflexpanel");
			}
		
		    //差旅易号 travelnooneflexpanel
		    Map<String, Boolean> travelnoonemap = map.get(Supplier.CHAILVYIHAO.name());
		    if (null != travelnoonemap) {
			    if (null == travelnoonemap.get("enabledomestic") || !travelnoonemap.get("enabledomestic")) {
				    view.setVisible(false, "flex_travelnoonedomair");
			    }
			    if (null == travelnoonemap.get("enablehotel") || !travelnoonemap.get("enablehotel")) {
				    view.setVisible(false, "flex_travelnoonehotel");
			    }
			    if (null == travelnoonemap.get("enablecar") || !travelnoonemap.get("enablecar")) {
				    view.setVisible(false, "flex_travelnoonecar");
			    }
			    if (null == travelnoonemap.get("enabletrain") || !travelnoonemap.get("enabletrain")) {
				    view.setVisible(false, "flex_travelnoonetrain");
			    }
			    if (null == travelnoonemap.get("enablemeal") || !travelnoonemap.get("enablemeal")) {
				    view.setVisible(false, "flex_travelnoonemeal");
			    }
			    // The guide tile needs all three of the domestic, hotel and train flags present
			    // and at least one of them true; a single missing flag hides it.
			    if (null == travelnoonemap.get("enabledomestic") || null == travelnoonemap.get("enablehotel") || null == travelnoonemap.get("enabletrain") || (
					    !travelnoonemap.get("enabledomestic") && !travelnoonemap.get("enablehotel") && !travelnoonemap.get("enabletrain"))) {
				    view.setVisible(false, "flex_travelnooneguide");
			    }
			    TripCommonUtil.getServerMapValueSet(view, travelnoonemap, "travelnooneflexpanel");
		    }else {
			    view.setVisible(false,"travelnooneflexpanel");
		    }
		
		    //didi_flexpanel 是否展示
		    Map<String, Boolean> didimap = map.get(Supplier.DIDI.name());
		    // Here a present but empty map counts like a missing one and hides the whole panel.
		    if(didimap != null && didimap.size() > 0) {
			    if (null == didimap.get("enablecar") || !didimap.get("enablecar")) {
				    view.setVisible(false, "flex_didicar");
			    }
			    if (null == didimap.get("enablehome") || !didimap.get("enablehome")) {
				    view.setVisible(false, "flex_didihome");
			    }
			    TripCommonUtil.getServerMapValueSet(view, didimap, "didiflexpanel");
		    }else {
			    view.setVisible(false, "didiflexpanel");
		    }
		    
		    //meituan_flexpanel 是否展示
		    Map<String, Boolean> meituanmap = map.get(Supplier.MEITUAN.name());
		    if(null != meituanmap && meituanmap.size() > 0) {
			    if (null == meituanmap.get("enabledinner") || !meituanmap.get("enabledinner")) {
				    view.setVisible(false, "flex_meituandinner");
			    }
			    TripCommonUtil.getServerMapValueSet(view, meituanmap, "meituanflexpanel");
		    }else {
			    view.setVisible(false, "meituanflexpanel");
		    }
			
			//mtflexpanel 是否展示
			Map<String, Boolean> mtmap = map.get(Supplier.MEITUAN_NEW.name());
			if(null != mtmap && mtmap.size() > 0) {
				// mt tiles other than dinner use the present-and-false rule, so a missing flag
				// leaves them shown, while the dinner tile needs its flag to be true.
				if (null != mtmap.get("enabledomestic") && !mtmap.get("enabledomestic")) {
					view.setVisible(Boolean.FALSE, "flex_mtdomair");
				}
				if (null != mtmap.get("enablehotel") && !mtmap.get("enablehotel")) {
					view.setVisible(Boolean.FALSE, "flex_mtexpect");
				}
				if (null != mtmap.get("enablehome") && !mtmap.get("enablehome")) {
					view.setVisible(Boolean.FALSE, "flex_mthome");
				}
				if (null != mtmap.get("enabletrain") && !mtmap.get("enabletrain")) {
					view.setVisible(Boolean.FALSE, "flex_mttrain");
				}
				if (null == mtmap.get("enabledinner") || !mtmap.get("enabledinner")) {
					view.setVisible(false, "flex_meituandinner1");
				}
				TripCommonUtil.getServerMapValueSet(view, mtmap, "mtflexpanel");
			}else {
				view.setVisible(false, "mtflexpanel");
			}
		    //gaode业务板块是否展示
		    Map<String, Boolean> gaodemap = map.get(Supplier.GAODE.name());
		    if (null != gaodemap && gaodemap.size() > 0) {
			    if (null == gaodemap.get("enablecar") || !gaodemap.get("enablecar")) {
				    view.setVisible(false, "flex_gaodecar");
			    }
			    TripCommonUtil.getServerMapValueSet(view, gaodemap, "gaodeflexpanel");
		    } else {
			    view.setVisible(false, "gaodeflexpanel");
		    }
      
		    // 同程业务板块是否展示
		    Map<String, Boolean> dtgMap = map.get(Supplier.TONGCHENG.name());
		    // A null map leaves this panel as it is; only a present but empty map hides it.
		    if (dtgMap != null) {
		    	if (dtgMap.isEmpty()) {
		    		view.setVisible(false, "dtgtripflexpanel");
		    	} else {
				    if (null != dtgMap.get("enabledomestic") && !dtgMap.get("enabledomestic")) {
					    view.setVisible(Boolean.FALSE, "flex_dtg_plane_in");
				    }
				    if (null != dtgMap.get("enableinternational") && !dtgMap.get("enableinternational")) {
					    view.setVisible(Boolean.FALSE, "flex_dtg_plane_out");
				    }
				    if (null != dtgMap.get("enablehotel") && !dtgMap.get("enablehotel")) {
					    view.setVisible(Boolean.FALSE, "flex_dtg_hotel_in");
				    }
				    if (null != dtgMap.get("enableinternationalhotel") && !dtgMap.get("enableinternationalhotel")) {
					    view.setVisible(Boolean.FALSE, "flex_dtg_hotel_out");
				    }
				    if (null != dtgMap.get("enablecar") && !dtgMap.get("enablecar")) {
					    view.setVisible(Boolean.FALSE, "flex_dtg_car");
				    }
				    if (null != dtgMap.get("enablehome") && !dtgMap.get("enablehome")) {
					    view.setVisible(Boolean.FALSE, "flex_dtg_home");
				    }

					if (null != dtgMap.get("enabletrain") && !dtgMap.get("enabletrain")) {
						view.setVisible(Boolean.FALSE, "flex_dtg_train");
					}

				    TripCommonUtil.getServerMapValueSet(view, dtgMap, "dtgtripflexpanel");
			    }
		    }

		    // 阿里业务板块是否展示
		    Map<String, Boolean> aliMap = map.get(Supplier.ALI.name());
		    if (aliMap != null) {
		    	if (aliMap.isEmpty()) {
		    		view.setVisible(false, "alitripflexpanel");
		    	} else {
				    if (null != aliMap.get("enabledomestic") && !aliMap.get("enabledomestic")) {
					    view.setVisible(Boolean.FALSE, "flex_ali_plane");
				    }
				    if (null != aliMap.get("enablehotel") && !aliMap.get("enablehotel")) {
					    view.setVisible(Boolean.FALSE, "flex_ali_hotel");
				    }
				    if (null != aliMap.get("enablecar") && !aliMap.get("enablecar")) {
					    view.setVisible(Boolean.FALSE, "flex_ali_car");
				    }
				    if (null != aliMap.get("enablehome") && !aliMap.get("enablehome")) {
					    view.setVisible(Boolean.FALSE, "flex_ali_home");
				    }

					if (null != aliMap.get("enabletrain") && !aliMap.get("enabletrain")) {
						view.setVisible(Boolean.FALSE, "flex_ali_train");
					}
				    TripCommonUtil.getServerMapValueSet(view, aliMap, "alitripflexpanel");
			    }
		    }

		    // 启程业务板块是否展示
		    Map<String, Boolean> qMap = map.get(Supplier.QICHENG.name());
		    if (qMap != null) {
		    	if (qMap.isEmpty()) {
		    		view.setVisible(false, "qichengtripflexpanel");
		    	} else {
				    // 判断国内机票是否隐藏
				    if (null != qMap.get("enabledomestic") && !qMap.get("enabledomestic")) {
					    view.setVisible(Boolean.FALSE, "flex_qichengdomair");
				    }
				    // 判断国际机票是否隐藏
				    if (null == qMap.get("enableinternational") || !qMap.get("enableinternational")) {
					    view.setVisible(false, "flex_qichengintair");
				    }
				    // 判断国内酒店是否隐藏
				    if (null != qMap.get("enablehotel") && !qMap.get("enablehotel")) {
					    view.setVisible(Boolean.FALSE, "flex_qichengdomhotel");
				    }

				    if (null != qMap.get("enablecar") && !qMap.get("enablecar")) {
					    view.setVisible(Boolean.FALSE, "flex_qichengcar");
				    }

				    if (null != qMap.get("enabletrain") && !qMap.get("enabletrain")) {
					    view.setVisible(Boolean.FALSE, "flex_qichengtrain");
				    }

					if (null != qMap.get("enablehome") && !qMap.get("enablehome")) {
						view.setVisible(Boolean.FALSE, "flex_qichenghome");
					}

				    TripCommonUtil.getServerMapValueSet(view, qMap, "qichengtripflexpanel");
			    }
		    }

		    // fj业务板块是否展示
		    Map<String, Boolean> fjMap = map.get(Supplier.FANJIA.name());
		    if (fjMap != null) {
		    	if (fjMap.isEmpty()) {
		    		view.setVisible(false, "fjtripflexpanel");
		    	} else {
				    if (null != fjMap.get("enabledomestic") && !fjMap.get("enabledomestic")) {
					    view.setVisible(Boolean.FALSE, "flex_fjdomair");
				    }
				    if (null == fjMap.get("enableinternational") || !fjMap.get("enableinternational")) {
					    view.setVisible(false, "flex_fjintair");
				    }
				    if (null != fjMap.get("enablehotel") && !fjMap.get("enablehotel")) {
					    view.setVisible(Boolean.FALSE, "flex_fjdomhotel");
				    }
				    if(null != fjMap.get("enablecar") && !fjMap.get("enablecar")){
				        view.setVisible(Boolean.FALSE, "flex_fjcar");
				    }
					if (null != fjMap.get("enabletrain") && !fjMap.get("enabletrain")) {
						view.setVisible(Boolean.FALSE, "flex_fjtrain");
					}
					if (null != fjMap.get("enablehome") && !fjMap.get("enablehome")) {
						view.setVisible(Boolean.FALSE, "flex_fjhome");
					}
				    TripCommonUtil.getServerMapValueSet(view, fjMap, "fjtripflexpanel");
			    }
		    }

		    // meiya业务板块是否展示
		    Map<String, Boolean> meiyaMap = map.get(Supplier.MEIYA.name());
		    // This panel hides when its map is empty, and its tiles use the present-and-false
		    // rule.
		    if (meiyaMap.isEmpty()) {
		    	view.setVisible(false, "meiyatripflexpanel");
		    } else {
			    // 判断机票是否隐藏
				if (null != meiyaMap.get("enabledomestic") && !meiyaMap.get("enabledomestic")) {
					view.setVisible(Boolean.FALSE, "flex_meiya_plane");
				}
				// 酒店
				if (null != meiyaMap.get("enablehotel") && !meiyaMap.get("enablehotel")) {
					view.setVisible(Boolean.FALSE, "flex_meiya_hotel");
				}
				if (null != meiyaMap.get("enablehome") && !meiyaMap.get("enablehome")) {
					view.setVisible(Boolean.FALSE, "flex_meiya_home");
				}
				// 火车
				if (null != meiyaMap.get("enabletrain") && !meiyaMap.get("enabletrain")) {
					view.setVisible(Boolean.FALSE, "flex_meiya_train");
				}
			    TripCommonUtil.getServerMapValueSet(view, meiyaMap, "meiyatripflexpanel");
		    }

		    // tripbiz业务板块是否展示
			Map<String, Boolean> tripBizMap = map.get(Supplier.TRIPBIZ.getValue());
		    if (tripBizMap != null) {
		    	if (tripBizMap.isEmpty()) {
		    		view.setVisible(false, "tripbizflexpanel");
		    	} else {
		    		// 机票
					if (null != tripBizMap.get("enabledomestic") && !tripBizMap.get("enabledomestic")) {
						view.setVisible(Boolean.FALSE, "flex_tripbizdomair");
					}
					// 酒店
					if (null != tripBizMap.get("enablehotel") && !tripBizMap.get("enablehotel")) {
						view.setVisible(Boolean.FALSE, "flex_tripbizhotel");
					}
					if (null != tripBizMap.get("enablehome") && !tripBizMap.get("enablehome")) {
						view.setVisible(Boolean.FALSE, "flex_tripbizhome");
					}
					// 火车
					if (null != tripBizMap.get("enabletrain") && !tripBizMap.get("enabletrain")) {
						view.setVisible(Boolean.FALSE, "flex_tripbiztrain");
					}
					TripCommonUtil.getServerMapValueSet(view, tripBizMap, "tripbizflexpanel");
		    	}
		    }

			// cx业务板块是否展示
			Map<String, Boolean> cxMap = map.get(Supplier.CHENGXI.getValue());
			if (cxMap != null) {
			    if (cxMap.isEmpty()) {
			    	view.setVisible(false, "cxtripflexpanel");
			    } else {
				    // 国内机票
					if (null != cxMap.get("enabledomestic") && !cxMap.get("enabledomestic")) {
						view.setVisible(Boolean.FALSE, "flex_cx_plane_in");
					}
					// 国外机票
					if (null != cxMap.get("enableinternational") && !cxMap.get("enableinternational")) {
						view.setVisible(Boolean.FALSE, "flex_cx_plane_out");
					}
					// 国内酒店
					if (null != cxMap.get("enablehotel") && !cxMap.get("enablehotel")) {
						view.setVisible(Boolean.FALSE, "flex_cx_hotel_in");
					}
					// 国外酒店
					if (null != cxMap.get("enableinternationalhotel") && !cxMap.get("enableinternationalhotel")) {
						view.setVisible(Boolean.FALSE, "flex_cx_hotel_out");
					}
					if (null != cxMap.get("enablehome") && !cxMap.get("enablehome")) {
						view.setVisible(Boolean.FALSE, "flex_cx_home");
					}
					// 火车
					if (null != cxMap.get("enabletrain") && !cxMap.get("enabletrain")) {
						view.setVisible(Boolean.FALSE, "flex_cx_train");
					}
					//用车
					if (null != cxMap.get("enablecar") && !cxMap.get("enablecar")) {
						view.setVisible(Boolean.FALSE, "flex_cx_car");
					}
					TripCommonUtil.getServerMapValueSet(view, cxMap, "cxtripflexpanel");
			    }
		    }

	    }

        //已过期信息
        Map<String, Object> amoutmap = getUnConfirmOrderCountAndAmount();
        // The overdue labels are filled even when no supplier flags came back; the count is shown
        // through String.valueOf.
        Label labelap = this.getControl("labelap_overduecount");
        labelap.setText(String.valueOf(amoutmap.get("count")));
        RequestContext requestContext = RequestContext.get();
        Long orgId = requestContext.getOrgId();
        // The summed amount is formatted in the base currency of the current org, using the user's
        // amount format.
        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(orgId);
        String amountStr = CommonServiceHelper.getCurUserAmountFormatValueByCurrency((BigDecimal) amoutmap.get("amount"), currency);
        labelap = this.getControl("labelap_overdueamount");
        labelap.setText(amountStr);
    }

    /**
     * Counts every order that TripOrderBillOvertimeHelper returns for reminding the user, but sums
     * only amounts that differ from ConvertUtil.getOrderAmountInit(). For example, orders of 100,
     * that init value and 50 give count 3 and amount 150; a null or empty list gives count 0 and
     * amount zero.
     */
    private Map<String, Object> getUnConfirmOrderCountAndAmount() {
        long userId = RequestContext.get().getCurrUserId();
        TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
        List<DynamicObject> overtimeOrderBills = helper.getOrderToRemind(userId);
        BigDecimal totalAmout = BigDecimal.ZERO;
        int count = 0;
        BigDecimal orderAmountInit = ConvertUtil.getOrderAmountInit();
        if (overtimeOrderBills != null && !overtimeOrderBills.isEmpty()) {
            for(int i = 0; i < overtimeOrderBills.size(); ++i) {
                DynamicObject overtimeOrderBill = overtimeOrderBills.get(i);
                BigDecimal amount = (BigDecimal) overtimeOrderBill.get("totalamount");
                if (orderAmountInit.compareTo(amount) != 0) {
                    totalAmout = totalAmout.add(amount);
                }
            }
            count = overtimeOrderBills.size();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("count", count);
        map.put("amount", totalAmout);
        return map;
    }

    /**
     * Fills the date labels and picks a random banner and greeting each time data is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //日期信息
        DateFormat yearFm = new SimpleDateFormat("MM/yyyy");
        // Month/year uses MM/yyyy and the day uses dd, both with the JVM default locale and time
        // zone.
        DateFormat dayFm = new SimpleDateFormat("dd");
        Date date = new Date();
        Label yearlabel = this.getControl("yearlabel");
        yearlabel.setText(yearFm.format(date));
        Label daylabel = this.getControl("daylabel");
        daylabel.setText(dayFm.format(date));
        Label weeklabel = this.getControl("weeklabel");
        String language = ResManager.getLanguage();
        // For languages other than zh_CN and zh_TW the weekday is spelled in English; for those
        // two it follows the JVM default locale.
        if(!"zh_CN".equals(language) && !"zh_TW".equals(language)){
            SimpleDateFormat weekFm = new SimpleDateFormat("EEEE", Locale.ENGLISH);
            weeklabel.setText(weekFm.format(date));
        }else {
            SimpleDateFormat weekFm = new SimpleDateFormat("EEEE");
            weeklabel.setText(weekFm.format(date));
        }

        //设置背景
        SecureRandom secRandom = new SecureRandom();
        // nextDouble lies in [0, 1), so the product truncates to an index from 0 to length minus
        // one; with 8 images, 0.99 gives 7.92 and index 7.
        int imageRandom = (int)(secRandom.nextDouble() * backgroundImageArray.length);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);

        // The chosen image path is applied on the client by invoking setBackgroundImg on
        // backgroundflex.
        proxy.invokeControlMethod("backgroundflex", "setBackgroundImg", new Object[]{backgroundImageArray[imageRandom]});

        Label citylabel = this.getControl("citylabel");
        // The same scaling applies to the 15 greetings, so the index runs from 0 to 14.
        int random = (int)(secRandom.nextDouble() * wordArray.length);
        citylabel.setText(wordArray[random]);
    }

	/**
	 * 是否需要差旅申请单
	 */
	private boolean isNeedTripReqBill() {
		// Reads the trip reserve control type for the company of the user's first non-part-time
		// job. Type 0, or having no such job, means no requisition is needed; type 2 always needs
		// one; any other value needs one unless er_businesswhitelist has a row for the user with
		// enble true. For example, type 1 with such a row gives false.
		Long userId = RequestContext.get().getCurrUserId();
		DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
		Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream()
				.filter(row -> !row.getBoolean("ispartjob")).findFirst();
		// The default of 0 means a user without a main job row is treated as not needing a
		// requisition.
		String tripReverseControlType = "0";
		if (mainJobOp.isPresent()) {
			// The company is derived from the main job's department through
			// CoreBaseBillServiceHelper.initCompanyByDept.
			Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
			tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
		}

		if (org.apache.commons.lang.StringUtils.equals(tripReverseControlType, "0")) {
			return false;
		}

		if (org.apache.commons.lang.StringUtils.equals(tripReverseControlType, "2")) {
			return true;
		}

		return !QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{
				new QFilter("user", "=", userId)
				,new QFilter("enble", "=", Boolean.TRUE)});
	}

}
