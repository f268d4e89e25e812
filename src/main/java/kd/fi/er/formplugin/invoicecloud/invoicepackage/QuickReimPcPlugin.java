/*
 * Drives a quick-reimbursement picker form. It fills the header (applier, company, cost company
 * and department, org, position, phone, currency) from defaults, then shows one button per
 * business item configured for the applier's company, and opens the chosen item's bill in the
 * current form. The item list is fetched once and kept as JSON in the page cache under
 * "reimconfig". Every rendering and lookup path reads the list from that cache entry, and changing
 * applier or company clears it and rebuilds the panel. At first only eight buttons show; "more"
 * reveals all of them plus the search box. A click records the selected id, and the toolbar "next"
 * builds the bill from it.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.invoice.QuickConfigBo;
import kd.fi.er.formplugin.web.TripBaseBillEdit;
import kd.fi.er.model.FormModel;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QuickReimPcPlugin extends AbstractBillPlugIn implements ClickListener, SearchEnterListener {

    /**
     * Key of the container that receives the generated business item buttons; every add, insert
     * and delete of item buttons targets it.
     */
    private static final String BIZ_ITEM_PANEL = "bizitempanel";
    /**
     * Page cache key holding the selected item's id as a string; an empty value means nothing is
     * selected, and "next" refuses to continue.
     */
    private static final String BIZ_ITEM_SELECT = "selectBizItem";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two static buttons are registered here; item buttons are created at runtime
        // and get their click listener in onGetControl instead.
        this.addClickListeners(new String[]{"more", "changeapplier"});
        Search search = getControl("search");
        // Pressing Enter in the search box calls search on this plugin.
        search.addEnterListener(this);
        // Toolbar clicks arrive in itemClick, which acts only on "next".
        this.addItemClickListeners("quickreimtoolbarap");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initData must run before initBizItemData, because loading the items needs the company
        // that initData writes into the model.
        initData();
        initBizItemData();
        // The search box stays hidden until showMoreBizItem reveals it.
        getView().setVisible(Boolean.FALSE, new String[] { "search" });
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Builds runtime controls for every cached item, not just the first eight, and indexes
        // them so this view can resolve them by key; passing true lets a missing company raise a
        // tip.
        Container control = this.getView().getControl(BIZ_ITEM_PANEL);
        List<ControlAp> apControls = createApControls(loadCacheQuickReimConfig(true));
        List<Control> controls = apControls.stream().map(ap -> ap.buildRuntimeControl()).collect(Collectors.toList());
        control.getItems().addAll(controls);
        this.getView().createControlIndex(control.getItems());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reading the list here never shows a tip, so beforeBindData is the only place that warns
        // about a missing company.
        List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
        String more = (String) this.getPageCache().get("more");
        // No "more" entry exists until showMoreBizItem or an applier/company change writes one;
        // until then the button depends on the count, e.g. 12 items show it and 8 hide it.
        if (StringUtils.isEmpty(more)) {
            if (CollectionUtils.isNotEmpty(quickConfigBos) && quickConfigBos.size() > 8) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"more"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"more"});
            }
        } else {
            // Once written, the stored flag decides the button, and the search box stays visible
            // only after the full list was expanded.
            this.getView().setVisible(Boolean.parseBoolean(more), new String[]{"more"});
            this.getView().setVisible("expanded".equals(more), new String[] { "search" });
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (StringUtils.isNumeric(key)) { //数字的id来代表业务事项
            List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
            // Only a numeric key that matches a cached item id gets a control; other numeric keys
            // are left to the base class.
            Optional<QuickConfigBo> match = quickConfigBos.stream().filter(config -> config.getId().equals(Long.parseLong(key))).findFirst();
            if (match.isPresent()) {
                // A fresh Button bound to this view with this plugin as listener, so clicks on the
                // dynamically inserted item reach click().
                Button item = new Button();
                item.setKey(key);
                item.setView(this.getView());
                item.addClickListener(this);//添加点击事件
                e.setControl(item);
            }
        }

    }



    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "changeapplier": //切换申请人
                openChangeApplier();
                break;
            case "more"://展开更多
                showMoreBizItem();
                break;
            default:
                // Numeric keys are item buttons because createApControls keys each one by its
                // config id; any other key is ignored.
                if (StringUtils.isNumeric(key)) {
                    selectBizItem(key);
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "next":
                // Holds whatever selectBizItem last stored; it is never cleared in this class.
                String selectItem = (String) getPageCache().get(BIZ_ITEM_SELECT);
                if (StringUtils.isEmpty(selectItem)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择业务事项。","QuickReimPcPlugin_3", "fi-er-formplugin"));
                    return;
                }
                // The stored key is all digits, so it parses to the config id that createBill
                // looks up.
                createBill(Long.parseLong(selectItem));
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        IDataModel model = this.getView().getModel();

        //目前只有切换人事件
        if ("er_changeapplier".equals(actionId)) {
            // Extension plugins registered under this point can veto the default handling; they
            // receive the view and the dialog's return data.
            PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
            // Starts true so the default handling runs when no extension callback sets the flag.
            AtomicBoolean b = new AtomicBoolean(true);
            pluginProxy.callReplace(superCallBack -> {
                b.set(superCallBack.beforeClosedCallBack(TripBaseBillEdit.class, "er_changeapplier", Boolean.TRUE, new Object[]{getView(), event.getReturnData()}));
                return null;
            });
            if (!b.get()) {
                return;
            }
            if (event.getReturnData() == null) { //直接点击的x
                return;
            }
            // The map must carry deptId, newCompanyId and consignorId; newPositionStr and newtel
            // may be absent and become empty strings.
            Map<?, ?> map = (Map<?, ?>) event.getReturnData();
            Long deptId = Long.parseLong(map.get("deptId").toString());
            Long companyId = Long.parseLong(map.get("newCompanyId").toString());
            String userId = map.get("consignorId").toString();
            String positionStr = map.get("newPositionStr") == null ? "" : map.get("newPositionStr").toString();
            String newTel = map.get("newtel") == null ? "" : map.get("newtel").toString();
            // The cost company is the accounting org of the chosen department, the same rule the
            // costdept branch of propertyChanged uses.
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
            DynamicObject applier = (DynamicObject) model.getValue("applier");
            String applierId = applier.getPkValue().toString();
            // Photo, name label and credit level refresh only when the person changed; the
            // organisation fields below are rewritten on every confirmed dialog.
            if (!applierId.equals(userId)) {//申请人改变
                getModel().setValue("applier", Long.parseLong(userId));
                DynamicObject applierObj = (DynamicObject) getModel().getValue("applier");
                String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long)applierObj.getPkValue());
                Image imageLb = (Image) this.getControl("imageap_photo");
                imageLb.setUrl(applierPicUrl);
                Label applierLabel = (Label) this.getView().getControl("applierv");
                applierLabel.setText(applierObj.getString("name"));
                String  creditLevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(userId, getView());
                if(StringUtils.isEmpty(creditLevelStr)){
                    // An empty credit level hides the label instead of showing it blank.
                    getView().setVisible(false, "creditlevel");
                }else {
                    getView().setVisible(true, "creditlevel");
                    Label creditLevel =  this.getControl("creditlevel");
                    creditLevel.setText(creditLevelStr);
                }
            }
            getModel().setValue("costcompany", costCompanyId);
            getModel().setValue("costdept", deptId);
            getModel().setValue("company", companyId);
            getModel().setValue("org", deptId);
            Label orgLabel = (Label) this.getView().getControl("orgv");
            // The label text is read back from the model, so it shows the name of the department
            // object loaded for deptId.
            orgLabel.setText(((DynamicObject)getModel().getValue("org")).getString("name"));
            Label positionLabel = (Label) this.getView().getControl("applierpositionv");
            positionLabel.setText(positionStr);
            getModel().setValue("applierpositionstr", positionStr);
            getModel().setValue("tel", newTel);
            DynamicObject company = (DynamicObject) model.getValue("company");
            DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
            // Currency is recomputed only when a company is set; the base currency comes from both
            // the company and the cost company.
            if (company != null && company.getPkValue() != null) {
                Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
                getModel().setValue("currency", baseCurrencyId);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        final ChangeData changeData = valueSet[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        switch (name) {
            case "costdept":
                if (newValue == null) {
                    // Clearing the cost department is undone by restoring the old value, so it
                    // never stays empty through this path.
                    getModel().setValue("costdept", changeData.getOldValue());
                    return;
                }
                Long costCompanyId;
                // The new value can arrive as a bare id or as a loaded object; both resolve to the
                // department's accounting org as the cost company.
                if(newValue instanceof Long){
                     costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId((Long) newValue);
                }else{
                    costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId((Long)((DynamicObject)newValue).getPkValue());
                }
                this.getModel().setValue("costcompany", costCompanyId);
                break;
            case "costcompany":
                DailyBillServiceHelper.refreshCurrency(getView(), valueSet);
                break;
            case "applier":
            case "company":
                DailyBillServiceHelper.refreshCurrency(getView(), valueSet);
                // The item list is tied to the company, so a change of applier or company rebuilds
                // the panel.
                Container control = this.getControl(BIZ_ITEM_PANEL);
                List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
                // Ids are taken from the old cached list, which must happen before the cache entry
                // is removed below.
                String[] objects = quickConfigBos.stream().map(config -> config.getId().toString()).toArray(String[]::new);
                IClientViewProxy viewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                // Drops any insertControls and deleteControls actions already queued for the
                // client, so only the delete and insert issued below reach it.
                viewProxy.removeAction("insertControls");
                viewProxy.removeAction("deleteControls");
                control.deleteControls(objects);
                //value的旧值也要被清除
                this.getPageCache().remove("reimconfig");
                // With "reimconfig" gone, this reloads the list for the new company, caches it and
                // inserts its first eight buttons.
                initBizItemData();
                List<QuickConfigBo> newConfigs = loadCacheQuickReimConfig(false);
                // Records the flag that afterBindData reads, e.g. 5 items store "false" and keep
                // the more button hidden.
                if (newConfigs.size() > 8) {
                    this.getPageCache().put("more", "true");
                } else {
                    this.getPageCache().put("more", "false");
                }
                this.getView().updateView();
                break;
        }
    }

    private void initData() {
        // Defaults are built for the logged-in user, not for whoever is in the applier field.
        Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserID);
        Long costCompanyId =  (Long) initData.get("costcompany");
        // With no cost company the method stops after the tip, leaving company empty; getCompany
        // then falls back to the same defaults.
        if (costCompanyId == null || costCompanyId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("当前公司未找到可用的费用承担公司，请切换公司。","QuickReimPcPlugin_0", "fi-er-formplugin"));
            return;
        }
        getModel().setValue("costcompany", costCompanyId);
        getModel().setValue("costdept", initData.get("costdept"));
        Long  applierId = (Long) initData.get("applier");
        getModel().setValue("applier", applierId);
        // The credit level label is set for the default applier, or hidden when none is returned.
        String  creditLevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(applierId.toString(), getView());
        if(StringUtils.isEmpty(creditLevelStr)){
            getView().setVisible(false, "creditlevel");
        }else {
            Label creditLevel =  this.getControl("creditlevel");
            creditLevel.setText(creditLevelStr);
        }
        Long companyId =(Long) initData.get("company");
        getModel().setValue("company", companyId);
        DynamicObject org = (DynamicObject) initData.get("org");
        getModel().setValue("org", org);
        // The applier is read back from the model to get the loaded object needed for photo and
        // name.
        DynamicObject applierObj = (DynamicObject) getModel().getValue("applier");
        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long)applierObj.getPkValue());
        Image imageLb = (Image) this.getControl("imageap_photo");
        imageLb.setUrl(applierPicUrl);
        Label applierLabel = (Label) this.getView().getControl("applierv");
        applierLabel.setText(applierObj.getString("name"));
        Label orgLabel = (Label) this.getView().getControl("orgv");
        orgLabel.setText(org.getString("name"));
        Label positionLabel = (Label) this.getView().getControl("applierpositionv");
        // The defaults must contain applierpositionstr, since toString is called on it directly.
        positionLabel.setText(initData.get("applierpositionstr").toString());
        getModel().setValue("applierpositionstr", initData.get("applierpositionstr").toString());
        getModel().setValue("tel",initData.get("tel"));
        getModel().setValue("currency",initData.get("currency"));
    }

    private void initBizItemData() {
        List<QuickConfigBo> quickConfigs = loadCacheQuickReimConfig(false);
        List<ControlAp> apControls;
        // Caps the first render at eight, e.g. 11 items render indices 0 to 7 and the rest appear
        // only after "more".
        if (quickConfigs.size() > 8) {
            apControls = createApControls(quickConfigs.subList(0, 8));
        } else {
            apControls = createApControls(quickConfigs);
        }
        Container control = this.getControl(BIZ_ITEM_PANEL);
        // createControl yields client-side metadata maps that the container can insert.
        List<Map> controlItems = apControls.stream().map(apControl -> apControl.createControl()).collect(Collectors.toList());
        // Each map is inserted in its own call, last item first, at position -1; the loop
        // direction and the index together decide the displayed order, so change them together.
        for (int i = controlItems.size() - 1; i >= 0; i--) {
            Map o = controlItems.get(i);
            List list = new ArrayList();
            list.add(o);
            control.insertControls(-1, list);
        }
    }

    //创建控件
    private List<ControlAp> createApControls(List<QuickConfigBo> configs) {
        // Produces design-time button metadata; callers either build runtime controls from it or
        // turn it into client maps.
        List<ControlAp> controlItems = new ArrayList<>(configs.size());
        for (QuickConfigBo config : configs) {
            ButtonAp ap = new ButtonAp();
            String name = config.getName();
            // Names of eight or more characters show their first seven plus "...", e.g. a
            // 10-character name becomes 7 characters and "..."; a 7-character name shows whole.
            if (name.length() >= 8) {
                name = name.substring(0, 7) + "...";
            }
            ap.setName(new LocaleString(name));
            // The key is the config id, which is how onGetControl, click and selectBizItem
            // recognise item buttons.
            ap.setKey(config.getId().toString());
            Tips tips = new Tips();
            tips.setTriggerType("hover");
            // The hover tip always carries the full untruncated name.
            tips.setContent(new LocaleString(config.getName()));
            tips.setShowIcon(false);
            tips.setType("text");
            tips.setIsConfirm(false);
            ap.setCtlTips(tips);

            ap.setWidth(new LocaleString("140px"));
            ap.setHeight(new LocaleString("90px"));
            ap.setRadius("10px");
            Style style = new Style();
            Margin margin = new Margin();
            margin.setLeft("30px");
            style.setMargin(margin);
            ap.setStyle(style);
            ap.setButtonStyle(2);
            // Falls back to a fixed icon path when the item has no menu image.
            ap.setImageKey(StringUtils.isEmpty(config.getMenuImg()) ? "/icons/pc/application/cwy_cwbz_48_48.png" : config.getMenuImg());
            ap.setImgHeight("50px");
            ap.setImgWidth("50px");
            ap.setTextAlign("center");
            ap.setAutoTextWrap(false);
            ap.setForeColor("#000000");
            controlItems.add(ap);
        }
        return controlItems;
    }

    //打开切换人页面
    private void openChangeApplier(){
        Map<String,Object> customParam = new HashMap<>();
        // The dialog is told which applier properties to show; its result is handled in
        // closedCallBack under action id "er_changeapplier".
        customParam.put("showProps","applierprops");
        FormModel formModel = new FormModel("er_changeapplier", ResManager
                .loadKDString("个人信息", "CoreBaseBillEdit_3", "fi-er-formplugin",
                        new Object[0]), "1", true, customParam);
        formModel.setShowType(ShowType.Modal);
        ShowPageUtils.showPage(formModel,this);
    }

    /**
     * 获取所有的业务事项
     * @param needMeg 没查到数据是否需要提示消息
     */
    private List<QuickConfigBo> loadCacheQuickReimConfig(boolean needMeg) {
        String configCache = (String) this.getPageCache().get("reimconfig");
        // A cache hit returns the stored list without checking the current company, so the list
        // stays until propertyChanged removes "reimconfig".
        if (StringUtils.isNotEmpty(configCache)){
            List<QuickConfigBo> quickConfigBos = JSONArray.parseArray(configCache, QuickConfigBo.class);
            return quickConfigBos;
        }
        Long companyId = getCompany();
        // With no company an empty list is returned and nothing is cached, so the next call tries
        // again.
        if (companyId == null || companyId == 0L) {
            if (needMeg) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到申请人公司，请检查。","QuickReimPcPlugin_1", "fi-er-formplugin"));
            }
            return Collections.emptyList();
        }
        // Items are limited to the bill groups chosen by getGroupFilter from the form's show
        // parameters.
        List<QuickConfigBo> quickConfigs = QuickReimUtil.getQuickConfigs(companyId, needMeg, getView(), getGroupFilter());
        // An empty result is also left uncached, so each later call queries again.
        if (CollectionUtils.isEmpty(quickConfigs)) {
            return Collections.emptyList();
        }
        List<QuickConfigBo> result = QuickReimUtil.getSortConfigs(quickConfigs);
        // Only the sorted list is cached; each later call parses the JSON again and so gets new
        // objects.
        this.getPageCache().put("reimconfig", JSON.toJSONString(result));
        return result;
    }

    private Long getCurrentUserId() {
        // Uses the applier field when filled, otherwise the logged-in user.
        DynamicObject applier = (DynamicObject) getModel().getValue("applier");
        Long currentUserId =null;
        if(applier != null){
            currentUserId = (Long)applier.getPkValue();
        }else {
            currentUserId =  Long.valueOf(RequestContext.get().getUserId());
        }
        return currentUserId;
    }



    //展开更多业务事项
    private void showMoreBizItem() {
        Container control = this.getView().getControl(BIZ_ITEM_PANEL);
        List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
        String[] objects = quickConfigBos.stream().map(config -> config.getId().toString()).toArray(String[]::new);
        // Deletes by the ids of every cached item, including ones never rendered, so the panel is
        // empty before the full list is added.
        control.deleteControls(objects);
        // Renders the whole list with no limit of eight.
        List<ControlAp> apControls = createApControls(quickConfigBos);
        List controlItems = apControls.stream().map(apControl -> apControl.createControl()).collect(Collectors.toList());
        control.addControls(controlItems);
        // Storing "expanded" keeps afterBindData from showing the more button again and keeps the
        // search box visible.
        this.getPageCache().put("more", "expanded");
        // Reveals the search box, which filters the full list.
        this.getView().setVisible(Boolean.TRUE, new String[]{"search"});
        this.getView().updateView();
    }


    /**
     * 根据输入的内容搜索
     */
    @Override
    public void search(SearchEnterEvent evt) {
        evt.getSource();
        String text = evt.getText();
        Container control = this.getView().getControl(BIZ_ITEM_PANEL);
        List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
        String[] objects = quickConfigBos.stream().map(config -> config.getId().toString()).toArray(String[]::new);
        // All item buttons are removed first, so only the matches remain after the add.
        control.deleteControls(objects);
        // Case-sensitive substring match over the full cached list; e.g. "fee" matches "Travel
        // fee" but not "Fee", and empty text matches every item.
        List<QuickConfigBo> match = quickConfigBos.stream().filter(config -> config.getName().contains(text)).collect(Collectors.toList());
        List<ControlAp> apControls = createApControls(match);
        List controlItems = apControls.stream().map(apControl -> apControl.createControl()).collect(Collectors.toList());
        control.addControls(controlItems);
        this.getView().updateView();

    }


    /**
     * 选中的时候设置样式
     */
    private void selectBizItem(String key) {
        String oldKey = (String) getPageCache().get(BIZ_ITEM_SELECT);
        // Clicking the already selected button does nothing.
        if (key.equals(oldKey)) return;
        getPageCache().put(BIZ_ITEM_SELECT, key);
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> borderMap = new HashMap<>();
        HashMap<String, Object> styleMap = new HashMap<>();
        // The selected button gets a theme-colour border, 1px on left, right and bottom and 10px
        // on top.
        borderMap.put("r", "1px_solid_themeColor");
        borderMap.put("l", "1px_solid_themeColor");
        borderMap.put("t", "10px_solid_themeColor");
        borderMap.put("b", "1px_solid_themeColor");
        styleMap.put("b", borderMap);
        fieldMap.put("s", styleMap);
        // The border map is nested as s to b to the sides before the update is sent for the
        // button's key.
        getView().updateControlMetadata(key, fieldMap);

        // The previous button's four sides are reset to empty strings, so only one button looks
        // selected at a time.
        if (StringUtils.isNotEmpty(oldKey)) {
            HashMap<String, Object> oldFieldMap = new HashMap<>();
            HashMap<String, Object> oldBorderMap = new HashMap<>();
            HashMap<String, Object> oldStyleMap = new HashMap<>();
            oldBorderMap.put("r", "");
            oldBorderMap.put("l", "");
            oldBorderMap.put("t", "");
            oldBorderMap.put("b", "");
            oldStyleMap.put("b", oldBorderMap);
            oldFieldMap.put("s", oldStyleMap);
            getView().updateControlMetadata(oldKey, oldFieldMap);
        }
    }

    /**
     * 根据业务事项id创建对应的单据
     */
    private void createBill(Long billSettingId) {
        List<QuickConfigBo> quickConfigBos = loadCacheQuickReimConfig(false);
        // The id can be missing if the list was reloaded for another company after selection,
        // which leads to the tip below.
        List<QuickConfigBo> configs = quickConfigBos.stream().filter(config -> config.getId().equals(billSettingId)).collect(Collectors.toList());
        QuickConfigBo config = null;
        if (CollectionUtils.isNotEmpty(configs)) {
            config = configs.get(0);
        }
        if (config == null) {
            getView().showTipNotification(ResManager.loadKDString("未匹配到可用的业务事项，请刷新界面。","QuickReimPcPlugin_2", "fi-er-formplugin"));
            return;
        }
        // The item's group id is looked up in er_setting_group; its number is the form id of the
        // bill to open.
        Long groupId = config.getGroup();
        QFilter billFilter = new QFilter("id", "=", groupId);
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("er_setting_group", "id,number,controlfield", new QFilter[]{billFilter});
        String billNumber = "";
        if (billType != null) {
            billNumber = billType.getString("number");
        }
        // Without a group number nothing opens and no message is shown.
        if (StringUtils.isEmpty(billNumber)) {
            return;
        }
        Long bizItemId = config.getBizItem();
        QFilter filter = new QFilter("id", "=", bizItemId);
        // The business item number can stay empty when no er_standard_type row matches; the bill
        // still opens.
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_standard_type", "id,number", new QFilter[]{filter});
        String bizItemNumber = "";
        if (setting != null) {
            bizItemNumber = setting.getString("number");
        }

        // Opens the bill in the current form with the item's full name as caption.
        FormModel fm = new FormModel(billNumber, config.getName(), "2");
        fm.setShowType(ShowType.InCurrentForm);
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(32);

        //远程pc业务事项
        customParam.put("bizitem", bizItemNumber);
        customParam.put("package_import_pc", "package_import_pc");
        // The operation settings of the item are passed through unchanged for the opened bill.
        customParam.put("PACKAGE_SIGN", config.getOperation().getEffectivePluginPath());
        customParam.put("PACKAGE_PLUGIN_LIST_SIGN", config.getOperation().getRegisterPlugins());
        customParam.put("PACKAGE_CLIENT_SIGN", config.getOperation().getClientType());
        customParam.put("package_clickKey", config.getOperation().getClickSign());

        //获取发票详细数据
        SelectedInvoiceInfoBO selectedInvoiceInfoBO;
        // In a dev environment with the import simulator switch on, the invoice data comes from
        // the embedded JSON literal instead of the page cache.
        if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
            //模拟该数据
            String jsonStr = "{\"invoiceVOs\":[{\"orgId\":1439200195165290496,\"xbrlName\":\"atr_issuer_20251002_58969444ba92429a8d0b901cb7a05a280.xml\",\"fileName\":\"\",\"specialTypeMark\":\"25\",\"internationalFlag\":\"1\",\"downloadUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/7eb45ffa0ce34a6e8c5f9207f43ef6e3/电子发票（航空运输电子客票行程单）_张三的往返机票.ofd\",\"personFlag\":false,\"authenticateFlag\":1,\"isElectricInvoice\":\"1\",\"payee\":\"\",\"trip\":\"SZX 深圳 - CGQ 长春\",\"orgNumber\":\"Org01355\",\"receiver\":\"李四\",\"buyerTaxNo\":\"910000000000000000\",\"ticketPrice\":\"3724.77\",\"originalState\":\"1\",\"customerName\":\"张三\",\"xmlUrl\":\"\",\"checkFlag\":1,\"errorLevel\":\"3\",\"receiverNumber\":\"user01\",\"seatGrade\":\"H\",\"customerIdentityNum\":\"000000******000000\",\"checkTime\":\"\",\"recordedPurpose\":\"\",\"destinationPosition\":{\"province\":\"吉林省\",\"city\":\"长春市\"},\"recordedTime\":\"\",\"uploadSeq\":1760511556295000000,\"orgId\":1439199924271972352,\"departurePosition\":{\"province\":\"广东省\",\"city\":\"深圳市\"},\"electronicTicketNum\":\"7842238529807\",\"originalTime\":\"2025-10-15 14:59:18\",\"invoice_info\":\"ty_28,vc_1,st_0,ex_1,ch_1,or_1,au_0,\",\"recordedPeriod\":\"\",\"originalFileName\":\"电子发票（航空运输电子客票行程单）_张三的往返机票.ofd\",\"originalGraphUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/7eb45ffa0ce34a6e8c5f9207f43ef6e3/电子发票（航空运输电子客票行程单）_张三的往返机票.ofd\",\"insurancePremium\":\"0\",\"validateMessage\":\"合规性校验通过。\",\"updateTime\":\"2025-10-15 14:59:20\",\"buyerName\":\"示例软件有限公司\",\"salelistComplete\":\"1\",\"purUnifiedCreCode\":\"910000000000000000\",\"rotationAngle\":\"0\",\"recordedStatus\":\"01\",\"expendStatus\":\"1\",\"endorsement\":\"\",\"invoiceAmount\":\"3861.47\",\"needCheck\":\"1\",\"placeOfDeparture\":\"SZX 深圳\",\"flightNum\":\"CZ6610\",\"purchaserUnifiedSocialCreditCode\":\"910000000000000000\",\"taxOfdUrl\":\"\",\"salerTaxNo\":\"\",\"invoiceType\":\"28\",\"airportConstructionFee\":\"100\",\"invoiceNo\":\"25448784110003709371\",\"area\":\"\",\"orgName\":\"大买卖公司\",\"resource\":\"发票助手\",\"selectTime\":\"\",\"remitter\":\"\",\"companySeal\":\"0\",\"xbrlType\":\"airele\",\"purchaserName\":\"示例软件有限公司\",\"serialNo\":\"58969444ba92429a8d0b901cb7a05a280\",\"fillingUnit\":\"\",\"taxRate\":\"0.09\",\"totalAmount\":\"4200\",\"xbrlUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/rim/15/convert/a0848e297ed29e1e17961eb0b36c7351556b1cecfb3ce10ab1c83e7617d51e95.xml\",\"authenticateTime\":\"\",\"salelistSum\":0,\"isRevise\":\"1\",\"totalTaxAmount\":\"338.53\",\"region\":\"\",\"taxAmount\":\"338.53\",\"passengerName\":\"张三\",\"salerName\":\"中国南方航空股份有限公司\",\"deductionFlag\":\"1\",\"taxPeriod\":\"\",\"destArea\":\"吉林省_长春市_\",\"destination\":\"CGQ 长春\",\"seatGradeName\":\"经济舱\",\"delete\":\"1\",\"billCreateTime\":\"2025-10-03 15:51:42\",\"totalTaxInclAmount\":\"4100\",\"checkStatus\":\"1\",\"availableAmount\":\"4200\",\"freeBaggageAllowance\":\"\",\"imageUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/rim/3/snap/7f9e8abd9f69436f8a544637e36da3400.jpg\",\"gpOrderNo\":\"\",\"invoiceTag\":\"\",\"taxPdfUrl\":\"\",\"issueDate\":\"2025-10-02\",\"pixel\":\"\",\"effectiveTaxAmount\":\"338.53\",\"airTime\":\"17:55\",\"amount\":\"3861.47\",\"fileIndex\":\"\",\"otherTotalTaxAmount\":\"0\",\"drawer\":\"\",\"verifyResult\":[],\"invoiceDate\":\"2025-10-02\",\"pdfurl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/rim/3/snap/7f9e8abd9f69436f8a544637e36da3400.pdf\",\"verificationCode\":\"9371\",\"sourceArea\":\"广东省_深圳市_\",\"carrier\":\"南航\",\"ofdUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/7eb45ffa0ce34a6e8c5f9207f43ef6e3/电子发票（航空运输电子客票行程单）_张三的往返机票.ofd\",\"carrierDate\":\"2025-01-18\",\"fareBasis\":\"\",\"snapshotUrl\":\"/tenant_feature_sit_fi_test/1362153893307351040/202510/rim/3/snap/7f9e8abd9f69436f8a544637e36da3400.jpg\",\"invoiceStatus\":\"0\",\"isModify\":\"0\",\"deductionPurpose\":\"\",\"fuelSurcharge\":\"36.7\",\"fileType\":\"4\",\"expenseStatus\":\"1\",\"taxXmlUrl\":\"\"}],\"errorCode\":\"0000\",\"success\":\"true\"}";
            selectedInvoiceInfoBO  = JSONObject.parseObject(jsonStr, SelectedInvoiceInfoBO.class);
        } else {
            // Otherwise the invoice data is read from the page cache entry
            // "selectedInvoiceInfoBo".
            selectedInvoiceInfoBO = JSONObject.parseObject((String) this.getPageCache().get("selectedInvoiceInfoBo"), SelectedInvoiceInfoBO.class);
        }
        // The invoice data is parsed and then serialised again so the bill receives a JSON string.
        customParam.put("selectedInvoiceInfoBo", JSON.toJSONString(selectedInvoiceInfoBO));

        Object user = this.getModel().getValue("applier");
        // Each header value is passed twice: quickreim_ keys carry primary keys and package_ keys
        // carry the raw model value.
        customParam.put("quickreim_applier", ErCommonUtils.getPk(user));
        customParam.put("package_applier", user);
        customParam.put("quickreim_creator", RequestContext.get().getUserId());
        customParam.put("package_creator", RequestContext.get().getUserId());
        // These casts need costcompany, costdept, company, org and currency to be filled, which
        // initData leaves empty when it returns early.
        customParam.put("quickreim_costcompany", ((DynamicObject) getModel().getValue("costcompany")).getPkValue());
        customParam.put("package_costCompany", getModel().getValue("costcompany"));
        customParam.put("quickreim_costdept", ((DynamicObject) getModel().getValue("costdept")).getPkValue());
        customParam.put("package_costdept", getModel().getValue("costdept"));
        customParam.put("quickreim_company", ((DynamicObject) getModel().getValue("company")).getPkValue());
        customParam.put("package_company", getModel().getValue("company"));
        customParam.put("quickreim_org", ((DynamicObject) getModel().getValue("org")).getPkValue());
        customParam.put("package_org", getModel().getValue("org"));
        customParam.put("quickreim_tel", this.getModel().getValue("tel"));
        // The new bill is passed status "A".
        customParam.put("quickreim_billstatus", "A");
        customParam.put("quickreim_currency", ((DynamicObject) this.getModel().getValue("currency")).getPkValue());
        customParam.put("package_currency", getModel().getValue("currency"));
        customParam.put("quickreim_applierpositionstr",this.getModel().getValue("applierpositionstr"));
        fm.setCustomParam(customParam);
        ShowPageUtils.showPage(fm, this);
    }

    //查找该公司下的单据列表
    private QFilter getGroupFilter() {
        // The "group" show parameter picks the bill family.
        String group = (String) this.getView().getFormShowParameter().getCustomParams().get("group");
        QFilter qFilter;
        // Only an exact er_dailyapplybill selects the apply-bill group; any other value, absent
        // included, selects the three reimbursement groups.
        if ("er_dailyapplybill".equals(group)) {//申请单
            qFilter = new QFilter("group.number", "=", group);
        } else {
            qFilter = new QFilter("group.number", "in", new String[]{"er_dailyreimbursebill", "er_publicreimbursebill", "er_tripreimburse_cardgrid"});
        }
        return qFilter;
    }

    private Long getCompany(){
        // The company is resolved in order: the model field first, then the show parameter, then
        // the defaults for the logged-in user.
        Long companyId = null;
        IDataModel model = this.getModel();
        if (model != null) {
            DynamicObject company = (DynamicObject) model.getValue("company");
            if (company != null) {
                companyId = (Long)company.getPkValue();
            }
        }
        if (companyId == null) {
            Object company = this.getView().getFormShowParameter().getCustomParam("company");
            // A show parameter that is neither Integer nor Long is ignored.
            if (company instanceof Integer) {
                companyId = ((Integer) company).longValue();
            } else if (company instanceof Long) {
                companyId = (Long) company;
            }
        }
        if (companyId == null) {
            Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
            Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserID);
            companyId = (Long) initData.get("company");
        }
        return companyId;
    }


}
