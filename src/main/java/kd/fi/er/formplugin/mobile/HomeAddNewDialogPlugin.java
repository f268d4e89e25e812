/*
 * Drives a mobile dialog of shortcut entries that open expense forms. The static controlMap ties
 * each menu control key to the form it opens. registerListener attaches click handling to every
 * key in that map, plus the close button and the robot entry. afterBindData shows or hides entries
 * from the user's company and parameter settings, and click builds a FormShowParameter from the
 * mapped model and opens it with a close callback keyed by form id. When a reimbursement form
 * closes and returns a UserCurrentDeptInfo, closedCallBack works out which button that user's
 * settings point to and reopens the matching form with that info attached.
 */
package kd.fi.er.formplugin.mobile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.ai.util.AIPlatformUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.common.model.trip.TripReimburseOpenType;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 新建模态弹框
 */
public class HomeAddNewDialogPlugin extends AbstractFormPlugin implements ClickListener {
    //组件-表单mapping
    protected final static Map<String, MainPageModel> controlMap;
    /**
     * Robot entry key; afterBindData shows it only when the user's main company enables it.
     */
    private static final String K_YUNROBOT = "mbmenuitem_yunrobot";
    private static final String FLOATBUTTONAP_ADDNEW = "floatbuttonap_addnew";

    static {
        // Built once per class load and shared by every plugin instance; click later writes into
        // the customParam maps held here.
        controlMap = new HashMap<>();
        Map<String, Object> customParam1 = new HashMap<>();
        customParam1.put("appId", "tra");
        // 出差报销单
        controlMap.put("mbmenuitem_reimbursement", new MainPageModel("er_tripreimbursebill_mob", null, "6", false, customParam1));

        // The trip request and loan entries open the same form er_tripreqbill_mob and differ only
        // by the isloan flag.
        Map<String, Object> customParam2 = new HashMap<>();
        customParam2.put("isloan", Boolean.FALSE);
        customParam2.put("appId", "tra");
        // 差旅申请单
        controlMap.put("mbmenuitem_tripresquest", new MainPageModel("er_tripreqbill_mob", null, "6", false, customParam2));

        Map<String, Object> customParam3 = new HashMap<>();
        customParam3.put("isloan", Boolean.TRUE);
        customParam3.put("appId", "tra");
        // 借款申请单
        controlMap.put("mbmenuitem_loanbill", new MainPageModel("er_tripreqbill_mob", null, "6", false, customParam3));

        // 新建
        controlMap.put("floatbuttonap_addnew", null);
        Map<String, Object> tripReimGridParam = new HashMap<>();
        tripReimGridParam.put("appId", "tra");
        // 报销单填单app
        controlMap.put("menu_tripreim_grid", new MainPageModel("er_tripreim_grid_mb", null, "6", false, tripReimGridParam));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Replacement image that afterCreateNewData gives the loan entry outside Chinese locales.
        String url = "/icons/mobile/shortcut_entrance/icon_loan_for_business_80_80_l.png";

        Map<String, Object> item = new HashMap<>();
        item.put("imageKey", url);

        String language = ResManager.getLanguage();
        // 非中文环境替换借款申请的图标
        if (!"zh_CN".equals(language) && !"zh_TW".equals(language)) {
            // Only languages other than zh_CN and zh_TW swap the loan entry's imageKey; Chinese
            // locales keep the icon from the metadata.
            this.getView().updateControlMetadata("mbmenuitem_loanbill", item);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给所有的控件添加点击事件
        Set<String> controlIdSet = controlMap.keySet();
        // The key set includes floatbuttonap_addnew, mapped to null, so it gets a listener here
        // and again on the next line; click handles it before any map lookup.
        String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
        addClickListeners(controlIds);
        addClickListeners(FLOATBUTTONAP_ADDNEW, K_YUNROBOT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A user with no main company gets the robot entry hidden, because the null check
        // short-circuits before the parameter lookup.
        Long mainCompany = CommonServiceHelper.getCompanyIdByUserId(CommonServiceHelper.getCurrentUserID());
        if (mainCompany != null && SystemParamterUtil.isUseLittleKApp(mainCompany)) {
            getView().setVisible(true, K_YUNROBOT);
        } else {
            getView().setVisible(false, K_YUNROBOT);
        }
        setTripReimMenu();
    }

    private void setTripReimMenu() {
        // "card" shows the card entry and hides the grid, and "grid" does the reverse; any other
        // value, null included, leaves both visibilities as the metadata set them.
        String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
        if (StringUtils.equals(tripReimType, "card")) {
            // 卡片模式，不显示网格
            getView().setVisible(Boolean.TRUE, "mbmenuitem_reimbursement");
            getView().setVisible(Boolean.FALSE, "menu_tripreim_grid");
        } else if (StringUtils.equals(tripReimType, "grid")) {
            // 网格模式，不显示卡片
            getView().setVisible(Boolean.FALSE, "mbmenuitem_reimbursement");
            getView().setVisible(Boolean.TRUE, "menu_tripreim_grid");
        }
    }

    /**
     * 重写Click事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();

        // The close and robot keys are matched ignoring case, but the map lookup below is
        // case-sensitive.
        if (sourceKey.equalsIgnoreCase(FLOATBUTTONAP_ADDNEW)) {
            // 点击了浮空按钮，关闭该页面
            this.getView().close();
        } else if (sourceKey.equalsIgnoreCase(K_YUNROBOT)) {
            // 点击了 "云小K"
            AIPlatformUtil.invokeAIRobot(this.getView());
        } else {
            // Keys missing from the map, or mapped to null, open nothing.
            MainPageModel mainPageModel = controlMap.get(sourceKey);
            if (mainPageModel != null) {
                FormModel formModel;

                if ("mbmenuitem_loanbill".equals(sourceKey)) {
                    // 借款申请
                    String loanbillName = FormMetadataCache.getFormConfig("er_tripreqbill_mob").getCaption().getLocaleValue();
                    formModel = new FormModel(mainPageModel.getFormId(),
                            String.format(ResManager.loadKDString("%1$s(借)", "HomeAddNewDialogPlugin_3", "fi-er-formplugin"), loanbillName),
                            mainPageModel.getFormType(), mainPageModel.getCallBack(), mainPageModel.getCustomParam());
                } else {
                    // 其它单据
                    formModel = new FormModel(mainPageModel.getFormId(), null,
                            mainPageModel.getFormType(), mainPageModel.getCallBack(), mainPageModel.getCustomParam());
                }

                // This writes into the customParam map held by the static entry, so the key stays
                // there for all later clicks and instances.
                mainPageModel.getCustomParam().put("checkRightAppId", "tra");
                FormShowParameter formShowParameter = formModel.getFormShowParameter();
                // The callback action id is the form id; closedCallBack relies on this to
                // recognise the reimbursement forms.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, formModel.getFormId()));
                // Falls back to the tra app when the FormModel leaves the app id unset.
                if (formShowParameter.getAppId() == null) {
                    formShowParameter.setAppId("tra");
                }
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 页面回调
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the card or grid reimbursement forms trigger reopening, and only when they return a
        // UserCurrentDeptInfo; every other close is ignored.
        if (("er_tripreimbursebill_mob".equals(actionId) || "er_tripreim_grid_mb".equals(actionId))
                && event.getReturnData() instanceof UserCurrentDeptInfo) {
            UserCurrentDeptInfo userInfo = (UserCurrentDeptInfo) event.getReturnData();
            // The open type comes from the user's old and new company plus the user id, and is
            // mapped to a mobile button key that is looked up in controlMap; a key with no model
            // opens nothing.
            String tripOpenType = TripReimOpenTypeUtils.getTripReimburseOpenType(userInfo.getOldCompanyId(), userInfo.getCompanyId(), userInfo.getUserId());
            String btnKey = TripReimburseOpenType.getTripReimburseOpenType(tripOpenType).getMobBtn();
            MainPageModel mainPageModel = controlMap.get(btnKey);
            if (mainPageModel != null) {
                // Copies customParam with Maps.newHashMap so the userInfo added below stays out of
                // the shared static map.
                FormModel formModel = new FormModel(mainPageModel.getFormId(),
                        mainPageModel.getFormName(), mainPageModel.getFormType(),
                        mainPageModel.getCallBack(), Maps.newHashMap(mainPageModel.getCustomParam()));

                formModel.getCustomParam().put("checkRightAppId", "tra");
                // The return data is passed to the reopened form as a JSON string.
                formModel.getCustomParam().put("userInfo", JSON.toJSONString(userInfo));
                FormShowParameter formShowParameter = formModel.getFormShowParameter();
                formShowParameter.setCloseCallBack(new CloseCallBack(this, formModel.getFormId()));
                if (formShowParameter.getAppId() == null) {
                    formShowParameter.setAppId("tra");
                }
                this.getView().showForm(formShowParameter);
            }
        }
    }

}
