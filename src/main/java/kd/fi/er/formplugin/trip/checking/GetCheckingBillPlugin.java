/*
 * Runs the dialog that starts a monthly settlement-bill fetch from a travel provider and keeps two
 * users from fetching the same period at once. The server value decides which fields are required
 * and visible, and which product types appear. The product-type list is cached in afterBindData
 * and then filtered from that cache whenever the server changes. When the confirm button is
 * pressed, beforeClick validates the input and writes a lock entry to the app cache. Then click
 * runs the sync through CheckBillSyncContext, rebuilds the same key in its finally block, removes
 * it and closes the view. The private bill-building methods turn provider JSON into
 * er_checkingbill records and either insert them or update the existing ones.
 */
package kd.fi.er.formplugin.trip.checking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.sync.CheckBillSyncContext;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Also acts as a BeforeF7SelectListener, so this same instance filters the org picker once
 * registerListener has attached it.
 */
@SdkDeprecated
public class GetCheckingBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(GetCheckingBillPlugin.class);
    /**
     * Separator used to build lock keys from the server, the yyyy-MM text and an optional
     * settlement id; for id 1001 the key ends in "$1001".
     */
    private static final String SPLIT_STR = "$";

    @Override
    public void initialize() {
        super.initialize();

        // btnok is registered for both click kinds so that beforeClick can set the lock and click
        // can later release it.
        addClickListeners("btnok");
        addItemClickListeners("btnok");
    }

    @Override
    public void registerListener(EventObject e) {
        OrgEdit orgEdit = getControl("org");
        // Not every layout has an org field, so the listener is attached only when the control
        // exists.
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The picker is changed only for DIDI, and only when the budget_center_id config is 3; a
        // missing config counts as 1 and leaves the picker unchanged.
        String server = (String) this.getModel().getValue("server");
        if (Supplier.DIDI.getValue().equals(server)){
            int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
            if (3 == paramValue) {
                evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                // The cast assumes the org picker opens as a list, which is what exposes the list
                // filter parameter.
                List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                List<QFilter> nqFilters = new ArrayList<>();
                // Filters on fisadministrative are dropped and the others are kept. A filter is
                // appended once when none of its properties is fisadministrative. A null
                // or empty filter list is left as it is.
                if (null != qFilters && true != qFilters.isEmpty()){
                    for (QFilter qFilter : qFilters) {
                        String[] properties = qFilter.getProperties();
                        if (!Arrays.asList(properties).contains("fisadministrative")){
                            nqFilters.add(qFilter);
                        }
                    }
                    ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setQFilters(nqFilters);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // A settlemain passed in by the caller's custom params wins; the later check falls back to
        // the org in the current request context.
        if (model.getValue("settlemain") == null) {
            Map<String, Object> mapCustomParam = this.getView().getFormShowParameter().getCustomParams();
            if (mapCustomParam != null && mapCustomParam.size() > 0 && mapCustomParam.get("settlemain") != null) {
                model.setValue("settlemain", mapCustomParam.get("settlemain"));
            }
        }
        if (model.getValue("settlemain") == null) {
            model.setValue("settlemain", RequestContext.get().getOrgId());
        }

        // When the show parameter carries no app id, "em" is used for the permission lookup.
        String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
        BasedataEdit control = (BasedataEdit)this.getControl("settlemain");
        List<QFilter> qFilters = control.getQFilters();
        // Starts from the control's current filters, or from a new list when it has none.
        if (qFilters == null) {
            qFilters = new ArrayList<>();
        }
        // 获取权限过滤条件;
        ErPermissionServiceHelper.setOrgFilterByPerm(qFilters, "id", appNum, "er_checkingbill", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change-set entry is read, which assumes a single-row field change.
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        if (propName.equals("server")) {
            String server = propValue.toString();
            // DIDI and MEITUAN_NEW use the period range field, and every other server uses the
            // single perioddate. For DIDI, perioddate becomes optional and period becomes
            // required.
            boolean serverEqAny = StringUtils.equalsAny(server, new CharSequence[]{Supplier.DIDI.getValue(), Supplier.MEITUAN_NEW.getValue()});
            FieldEdit perioddate = (FieldEdit)this.getView().getControl("perioddate");
            perioddate.setMustInput(!serverEqAny);
            FieldEdit period = (FieldEdit)this.getView().getControl("period");
            // Visibility is swapped only when the period control exists; the must-input flag on
            // perioddate is set either way.
            if (period != null) {
                period.setMustInput(serverEqAny);
                this.getView().setVisible(!serverEqAny, new String[]{"perioddate"});
                this.getView().setVisible(serverEqAny, new String[]{"period"});
            }
            // 按服务商刷新产品类型下拉项
            visibleProducttype(server);
        }
    }

    /**
     * Rebuilds the combo from the original list cached in afterBindData, not from its current
     * items. This is why switching back to DIDI brings back values 9 and 10 after another server
     * had hidden them.
     */
    private void visibleProducttype(String server){
        ComboEdit comboEdit = this.getControl("producttype");
        if (null != comboEdit) {
            IPageCache pageCache = this.getPageCache();
            //滴滴服务商展示所有产品类型，其余服务商不展示9、10
            if (null != pageCache.get("producttypeComboEdit") && StringUtils.isNotBlank(pageCache.get("producttypeComboEdit"))) {
                String producttypeComboEdit = pageCache.get("producttypeComboEdit");
                JSONArray valueMapItems = JSON.parseArray(producttypeComboEdit);
                List<ComboItem> items = Lists.newArrayList();
                for (Object item : valueMapItems) {
                    // Each cached entry is a JSON object with "value" and "name", as written in
                    // afterBindData.
                    JSONObject jsonObject = JSON.parseObject(item.toString());
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(jsonObject.getString("value"));
                    comboItem.setCaption(new LocaleString(jsonObject.getString("name")));
                    // 除滴滴外不展示的产品类型
                    if (!Supplier.DIDI.getValue().equals(server) && (jsonObject.getString("value").equals("9") || jsonObject.getString("value").equals("10"))) {
                        continue;
                    }
                    items.add(comboItem);
                }
                // Replaces the combo's whole item list with the filtered copy.
                comboEdit.setComboItems(items );
            }
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String server = (String)this.getModel().getValue("server");
        // Applies the same required and visible rules as propertyChanged, so a form that opens
        // with a stored server already shows the right fields.
        boolean serverEqAny = StringUtils.equalsAny(server, new CharSequence[]{Supplier.DIDI.getValue(), Supplier.MEITUAN_NEW.getValue()});
        FieldEdit perioddate = (FieldEdit)this.getView().getControl("perioddate");
        perioddate.setMustInput(!serverEqAny);
        FieldEdit period = (FieldEdit)this.getView().getControl("period");
        if (period != null) {
            period.setMustInput(serverEqAny);
            this.getView().setVisible(!serverEqAny, new String[]{"perioddate"});
            this.getView().setVisible(serverEqAny, new String[]{"period"});
        }
        ComboEdit comboEdit = this.getControl("producttype");
        if (null != comboEdit) {
            IPageCache pageCache = this.getPageCache();
            // Takes a snapshot of the metadata combo items, stored as JSON with the caption
            // localized at bind time. visibleProducttype needs this full list to filter from.
            ComboProp comboEditProp = (ComboProp) comboEdit.getProperty();
            if (comboEditProp != null) {
                List<ValueMapItem> valueMapItems = comboEditProp.getComboItems();
                List<Map<String, Object>> items = Lists.newArrayList();
                if (valueMapItems != null) {
                    for (ValueMapItem item : valueMapItems) {
                        Map<String, Object> map = new HashMap<>(2);
                        map.put("value", item.getValue());
                        map.put("name",item.getName().getLocaleValue());
                        items.add(map);
                    }
                }
                // 原始的产品类型
                pageCache.put("producttypeComboEdit",JSON.toJSONString(items));
            }
        }
        // Runs after the cache is written, so the first filtering pass has the original items
        // available.
        visibleProducttype(server);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Only btnok is handled here. beforeClick has already validated the input and taken the
        // lock, or it cancelled the click.
        if ("btnok".equalsIgnoreCase(key)) {
            String splitStr = SPLIT_STR;
            Map<String, Object> params = new HashMap<>(16);
            IDataModel model = this.getModel();
            Map<String, Object> returnMap = new HashMap<>(16);
            String server = (String)model.getValue("server");
            Date perioddate = (Date)model.getValue("perioddate");
            String producttype = (String)model.getValue("producttype");
            try {
                params.put("server", server);
                params.put("perioddate", perioddate);
                params.put("productType", producttype);
                // The org primary key is sent only when an org is chosen; settlemain is sent by
                // its number, not by its id.
                if (null != model.getDataEntity(true).getDynamicObject("org")) {
                    params.put("org", model.getDataEntity(true).getDynamicObject("org").getPkValue());
                }
                DynamicObject settlemain = (DynamicObject)model.getValue("settlemain");
                if (settlemain != null) {
                    params.put("settlemain", settlemain.getString("number"));
                }
                // The request carries the provider, model, view and parameters, and
                // CheckBillSyncContext.execute does the actual fetch and save.
                CheckBillSyncRequest request = new CheckBillSyncRequest();
                request.setProvider(server);
                request.setModel(model);
                request.setFormView(getView());
                request.setExtraParams(params);
                CheckBillSyncContext context = new CheckBillSyncContext();
                context.execute(request);
            } catch (Exception e) {
                logger.info("获取月结账单失败:", e);
                returnMap.put("isSuccess", false);
                returnMap.put("detail", e.getMessage());
                this.getView().returnDataToParent(returnMap);
            } finally {
                Object begindate = model.getValue("startdate");
                Object enddate = model.getValue("enddate");
                String dateStr = "";
                boolean serverEqAny = StringUtils.equalsAny(server, new CharSequence[]{Supplier.DIDI.getValue(), Supplier.MEITUAN_NEW.getValue()});
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                // Range servers join the begin and end months into one yyyy-MMyyyy-MM string;
                // other servers use the single perioddate month.
                if (serverEqAny) {
                    Date beginDate = (Date)begindate;
                    Date endDate = (Date)enddate;
                    dateStr = format.format(beginDate);
                    dateStr = dateStr + format.format(endDate);
                } else {
                    Date periodDate = perioddate;
                    dateStr = format.format(periodDate);
                }

                String prop = "";
                // The id part of the key comes from org when server equals DIDI's enum name, from
                // settlemain for CHAILVYIHAO, and is absent for any other server.
                if (server.equals(Supplier.DIDI.name())) {
                    prop = "org";
                } else if (server.equals(Supplier.CHAILVYIHAO.name())) {
                    prop = "settlemain";
                }
                Long settlemain = null;
                // The id is read only when the entity actually defines that property, so a form
                // without it falls back to the key that has no id.
                if (StringUtils.isNotEmpty(prop) && model.getDataEntity().getDataEntityType().getProperties().containsKey(prop)) {
                    settlemain = ErCommonUtils.getPk(model.getValue(prop));
                }
                String redisKey = "";
                if (settlemain == null) {
                    redisKey = server + splitStr + dateStr;
                    ErCommonUtils.removeKeyFromAppCache(redisKey);
                } else {
                    // 全部产品类型特殊处理，只需要判断服务商和账期即可
                    if ("0".equals(producttype)){
                        ErCommonUtils.removeKeyFromAppCache("month_all");
                    }else {
                        redisKey = server + splitStr + dateStr + splitStr + settlemain;
                    }
                    ErCommonUtils.removeKeyFromAppCache(redisKey);
                }
            }
            // Runs after the finally block, so the view closes both after a normal sync and after
            // an error has been returned to the parent.
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Checks run in this order: server enabled, product type allowed for the server, period
        // filled, then the lock. The first one that fails cancels the click.
        Button button = (Button)evt.getSource();
        String key = button.getKey();
        if (!StringUtils.equals("btnok", key)) {
            return;
        }

        IDataModel model = this.getModel();
        String server = (String)model.getValue("server");
        Boolean isEnble = TripCommonUtil.isEnbleServer(server);
        if (!isEnble) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("服务商已被禁用。", "GetCheckingBillPlugin_2", "fi-er-formplugin", new Object[0])));
            evt.setCancel(true);
            return;
        }
        String productType = (String) model.getValue("producttype");
        // DIDI with product type 8 is stopped with a not-supported notification.
        if (Supplier.DIDI.getValue().equals(server) && productType.equals("8")){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("滴滴暂不支持用餐业务。", "GetCheckingBillPlugin_5", "fi-er-formplugin", new Object[0])));
            evt.setCancel(true);
            return;
        }
        // QICHENG with product type 8 or 6 is stopped in the same way.
        if (Supplier.QICHENG.getValue().equals(server) && (productType.equals("8") || productType.equals("6"))){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("暂不支持当前产品类型。", "GetCheckingBillPlugin_6", "fi-er-formplugin", new Object[0])));
            evt.setCancel(true);
            return;
        }
        boolean serverEqAny = StringUtils.equalsAny(server, new CharSequence[]{Supplier.DIDI.getValue(), Supplier.MEITUAN_NEW.getValue()});
        Object begindate = model.getValue("startdate");
        Object enddate = model.getValue("enddate");
        Object perioddate = model.getValue("perioddate");

        // perioddate must be set for every server, and range servers also need a start or end
        // date. For example, DIDI with perioddate filled but both range dates empty gets the
        // empty-period tip.
        if (perioddate != null && (!serverEqAny || begindate != null || enddate != null)) {
            String splitStr = SPLIT_STR;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
            String prop = "";

            if (server.equals(Supplier.DIDI.name())) {
                prop = "org";
            } else if (server.equals(Supplier.CHAILVYIHAO.name())) {
                prop = "settlemain";
            }

            // The class-level lock makes the read-then-write of the cache entry a single step for
            // every dialog instance in this process.
            synchronized(GetCheckingBillPlugin.class) {
                if (perioddate != null && (!serverEqAny || begindate != null && enddate != null)) {
                    String dateStr = "";
                    // Builds the same date text that click uses, so the key written here matches
                    // the key click removes.
                    if (serverEqAny) {
                        Date beginDate = (Date)begindate;
                        Date endDate = (Date)enddate;
                        dateStr = format.format(beginDate);
                        dateStr = dateStr + format.format(endDate);
                    } else {
                        Date periodDate = (Date)perioddate;
                        dateStr = format.format(periodDate);
                    }

                    Long settleMain = null;
                    if (StringUtils.isNotEmpty(prop) && model.getDataEntity().getDataEntityType().getProperties().containsKey(prop)) {
                        settleMain = ErCommonUtils.getPk(model.getValue(prop));
                    }
                    String redisKey = "";
                    String redisValue = "";
                    // Without a settlement id the key is server$date. If an entry exists, its
                    // stored user name goes into the tip and the click is cancelled; otherwise the
                    // current user name is stored with 1800 as its lifetime.
                    if (settleMain == null) {
                        redisKey = server + splitStr + dateStr;
                        redisValue = (String)ErCommonUtils.getKeyValueFromAppCache(redisKey, String.class);
                        if (StringUtils.isNotEmpty(redisValue)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("用户“%s”正在获取相同账期的月结账单，请稍后获取。", "GetCheckingBillPlugin_4", "fi-er-formplugin", new Object[0]), new Object[]{redisValue}));
                            evt.setCancel(true);
                        } else {
                            ErCommonUtils.putKeyValueToAppCache(redisKey, RequestContext.get().getUserName(), 1800);
                        }
                    } else {
                        // With a settlement id the key also carries it. For id 1001 the key is
                        // server$date$1001, so different settlement entities for the same month do
                        // not block each other.
                        redisKey = server + splitStr + dateStr + splitStr + settleMain;
                        redisValue = (String)ErCommonUtils.getKeyValueFromAppCache(redisKey, String.class);
                        if(StringUtils.isEmpty(redisValue)){
                            // 全部产品类型特殊处理，只需要判断服务商和账期即可
                            if ("0".equals(productType)) {
                                // month_all is a single key shared across all servers, periods and
                                // ids. While it is set, any other product-type-0 request is
                                // refused, and no per-id key is written for type 0.
                                String month_all = (String)ErCommonUtils.getKeyValueFromAppCache("month_all", String.class);
                                if(StringUtils.isNotEmpty(month_all)){
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("用户“%s”正在获取相同账期、相同费用承担公司的月结账单，请稍后再获取。", "GetCheckingBillPlugin_1", "fi-er-formplugin", new Object[0]), new Object[]{month_all}));
                                    evt.setCancel(true);
                                }else {
                                    ErCommonUtils.putKeyValueToAppCache("month_all", RequestContext.get().getUserName(), 1800);
                                }
                            }else {
                                ErCommonUtils.putKeyValueToAppCache(redisKey, RequestContext.get().getUserName(), 1800);
                            }
                        }else {
                            // Reached when the per-id key already holds a user name, whatever the
                            // product type.
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("用户“%s”正在获取相同账期、相同费用承担公司的月结账单，请稍后再获取。", "GetCheckingBillPlugin_1", "fi-er-formplugin", new Object[0]), new Object[]{redisValue}));
                            evt.setCancel(true);
                        }
                    }

                    // Logs the per-id or no-id key, even when the month_all entry was the one
                    // actually taken.
                    logger.info("月结账单缓存锁：{}", redisKey);
                } else {
                    evt.setCancel(Boolean.TRUE);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择账期。", "GetCheckingBillPlugin_7", "fi-er-formplugin", new Object[0]));
                }
            }
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("期间/账期不能为空。", "GetCheckingBillPlugin_9", "fi-er-formplugin", new Object[0])));
            evt.setCancel(true);
        }

    }

    /**
     * Expects resultJson, beginDate, endDate and billIdSet in the map. It walks each page's
     * data.list and keeps only bills whose bill_id is in billIdSet. Each sub_bill_summary entry
     * becomes one record keyed bill_id-operationType. For example, bill B1 with two summaries that
     * map to types A and C gives keys B1-A and B1-C, both with the same settlement id and amount.
     * Summaries that map to the same type overwrite each other, and the last one wins.
     */
    private void createCheckingBill(Map<String, Object> createCheckingBillParamMap) {
        try {
            JSONArray resultJson = (JSONArray)createCheckingBillParamMap.get("resultJson");
            Date beginDate = (Date)createCheckingBillParamMap.get("beginDate");
            Date endDate = (Date)createCheckingBillParamMap.get("endDate");
            Set<String> billIdSet = (Set)createCheckingBillParamMap.get("billIdSet");
            int size = resultJson.size();
            Map<String, Map<String, String>> checkingBillNeedParamMap = Maps.newHashMapWithExpectedSize(16);
            for (int i = 0; i < size; i++) {
                JSONObject jsonData = resultJson.getJSONObject(i);
                JSONObject data = jsonData.getJSONObject("data");
                JSONArray list = data.getJSONArray("list");
                // The first page with a missing or empty list ends the whole outer loop, so pages
                // after it are never read.
                if (list == null || list.size() == 0) {
                    break;
                }
                int listSize = list.size();
                for (int index = 0; index < listSize; index++) {
                    JSONObject innerDataJson = list.getJSONObject(index);
                    String bill_id = innerDataJson.getString("bill_id");
                    if (billIdSet.contains(bill_id)){
                        // 预算中心id （实际为结算主体id）
                        String out_budget_id = innerDataJson.getString("out_budget_id");
                        JSONArray sub_bill_summary = innerDataJson.getJSONArray("sub_bill_summary");
                        int subBillSummarySize = sub_bill_summary.size();
                        for (int subIndex = 0; subIndex < subBillSummarySize; ++subIndex) {
                            Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(16);
                            paramMap.put("settleMain", out_budget_id);
                            JSONObject jsonObject = sub_bill_summary.getJSONObject(subIndex);
                            // 服务类型
                            String business_type = jsonObject.getString("business_type");
                            // The amount is read from the page object, not from the inner bill, so
                            // every bill in one page carries the same amountMoney.
                            String amountMoney = jsonData.getString("amountMoney");
                            paramMap.put("amountMoney", amountMoney);
                            // TripType maps the provider's business_type to the operation type
                            // that forms the second half of the bill number.
                            TripType tripType = TripType.getTripType(business_type);
                            // 查询业务类型
                            String operationType = tripType.getOperationtype();
                            paramMap.put("", operationType);
                            // 月结账单编号
                            String checkingBillNum = bill_id + "-" + operationType;

                            checkingBillNeedParamMap.put(checkingBillNum, paramMap);
                        }
                    }
                }
            }
            // Works on a copy of the keys, so removing bills that already exist does not shrink
            // the parameter map that the update step still reads.
            Set<String> billNumSet = new HashSet<>(checkingBillNeedParamMap.keySet());
            DynamicObject[] billnums = BusinessDataServiceHelper.load("er_checkingbill", "billnum,settlemain,settlementamount,billstatusname", new QFilter[]{new QFilter("billnum", "in", billNumSet)});
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            if (billnums != null && billnums.length > 0) {
                Set<String> alreadyExistBillNumSet = Arrays.stream(billnums).filter(dynamicObject -> {
                    return StringUtils.isNotBlank(dynamicObject.getString("billnum"));
                }).map(dynamicObject -> {
                    return dynamicObject.getString("billnum");
                }).collect(Collectors.toSet());
                billNumSet.removeAll(alreadyExistBillNumSet);
                // Bills that already exist are updated, and only the numbers left in billNumSet
                // are created afterwards.
                updateAlreadyExistCheckingBills(checkingBillNeedParamMap, billnums, userId, now);
            }

            if (CollectionUtils.isEmpty(billNumSet)) {
                return;
            }
            //新增月结账单信息
            newAddData(beginDate, endDate, checkingBillNeedParamMap, billNumSet, userId, now);
        } catch (Exception ex) {
            logger.error("月结账单生成error", ex);
        }

    }

    /**
     * Creates one er_checkingbill per new number, with creator and modifier set to the current
     * user, status "1", and billno equal to billnum. The amount is parsed as a BigDecimal, or zero
     * when empty. The settlement id is the parsed string or 0 when blank. The period runs from the
     * first day of beginDate's month to the last day of endDate's month, round-tripped through
     * yyyy-MM-dd text.
     */
    private void newAddData(Date beginDate, Date endDate, Map<String, Map<String, String>> checkingBillNeedParamMap, Set<String> billNumSet, Long userId, Date now) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_checkingbill");
        List<DynamicObject> newAddData = Lists.newArrayListWithCapacity(16);
        for (String billNum : billNumSet) {
            DynamicObject check = new DynamicObject(type);
            String amountMoney = checkingBillNeedParamMap.get(billNum).get("amountMoney");
            String settleMain = checkingBillNeedParamMap.get(billNum).get("settleMain");
            check.set("creator", userId);
            check.set("createtime", now);
            check.set("modifier", userId);
            check.set("modifytime", now);
            check.set("billstatusname", "1");
            check.set("billno", billNum);
            check.set("billnum", billNum);
            check.set("settlementamount", StringUtils.isNotEmpty(amountMoney) ? new BigDecimal(amountMoney) : BigDecimal.ZERO);
            if (StringUtils.isNotBlank(settleMain)) {
                // Long.parseLong throws on non-numeric text, which ends the whole batch in the
                // caller's catch.
                check.set("settlemain", Long.parseLong(settleMain));
                check.set("settlemain_id", Long.parseLong(settleMain));
            } else {
                check.set("settlemain", 0L);
                check.set("settlemain_id", 0L);
            }
            check.set("periodstartdate", TripCommonUtil.strToDate(TripCommonUtil.getMonthFirstDay(beginDate), "yyyy-MM-dd"));
            check.set("periodenddate", TripCommonUtil.strToDate(TripCommonUtil.getMonthLastDay(endDate), "yyyy-MM-dd"));
            newAddData.add(check);
        }

        // All new records are written in one save call.
        if (CollectionUtils.isNotEmpty(newAddData)) {
            SaveServiceHelper.save(newAddData.toArray(new DynamicObject[0]));
        }
    }

    private void updateAlreadyExistCheckingBills(Map<String, Map<String, String>> checkingBillNeedParamMap, DynamicObject[] billnums, Long userId, Date now) {
        String amountMoney;
        // When confirmed_data_modified is false, bills whose billstatusname is "2" or "3"
        // (described by the log as already approved or confirmed) are left unchanged.
        Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
        for (int i = 0; i < billnums.length; i++) {
            DynamicObject checkingBill = billnums[i];
            if (!confirmed_data_modified && ("2".equalsIgnoreCase(checkingBill.getString("billstatusname")) || "3".equalsIgnoreCase(checkingBill.getString("billstatusname")))) {
                logger.info("商旅集成,结算单保存,已审核或已确认的月结账单,不再重新接收,月结账单编号:{}", checkingBill.getString("billnum"));
            } else {
                String billnum = checkingBill.getString("billnum");
                // A bill found in the map gets a new amount, and its settlement id changes only
                // when one was supplied. A bill missing from the map has its id and amount reset
                // to zero.
                if (null != checkingBillNeedParamMap.get(billnum)) {
                    amountMoney = checkingBillNeedParamMap.get(billnum).get("amountMoney");
                    checkingBill.set("settlementamount", StringUtils.isNotEmpty(amountMoney) ? new BigDecimal(amountMoney) : BigDecimal.ZERO);
                    String settleMain = checkingBillNeedParamMap.get(billnum).get("settleMain");
                    if (StringUtils.isNotEmpty(settleMain)) {
                        checkingBill.set("settlemain", Long.parseLong(settleMain));
                        checkingBill.set("settlemain_id", Long.parseLong(settleMain));
                    }
                } else {
                    checkingBill.set("settlemain", 0L);
                    checkingBill.set("settlemain_id", 0L);
                    checkingBill.set("settlementamount", BigDecimal.ZERO);
                }

                // Modifier and time stamps are set only on bills that were actually updated.
                checkingBill.set("modifytime", now);
                checkingBill.set("modifier", userId);
            }
        }

        // The whole loaded array is saved, including the skipped approved or confirmed bills.
        SaveServiceHelper.save(billnums);
    }


}
