/*
 * Shapes the payee list's filter panel and records which organization the user filters by. On
 * filter panel initialization it keeps or drops the use-organization column depending on XK mode,
 * hides the import button for some apps, and may fill an organization combo with permitted
 * organizations and a default. Page cache keys "adminOrgs", "adminOrgDym", "bosOrgs" and
 * "bosOrgDym" hold Base64-serialized query results, so repeated initialization on the same page
 * reuses them. The keys "payeecreateorg" and "payeeuseorg" hold the chosen organization id as a
 * string; initialization sets them and the search click handler overwrites them. Before any
 * operation an application cache entry keyed per user, account and tenant is cleared, and it is
 * written again only for the import operation.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款人列表和选择器界面组织数据过滤插件和查询按钮过滤
 */
public class PayeeListOrgFilterPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog("PayeeListOrgFilterPlugin");

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        // In XK mode the use-organization column stays; otherwise every common column whose field
        // name is "useorg.id" is removed.
        if (ErCommonUtils.isXkModeType()){
            //XK模式保留使用组织过滤
        } else {
            List<FilterColumn> filterList = filterContainerInitEvent.getCommonFilterColumns().stream()
                    .filter(column -> !column.getFieldName().equals("useorg.id"))
                    .collect(Collectors.toList());
            // The event's own column list is changed in place, so the filtered copy is written
            // back with clear and addAll rather than removing entries while streaming over the
            // same list.
            filterContainerInitEvent.getCommonFilterColumns().clear();
            filterContainerInitEvent.getCommonFilterColumns().addAll(filterList);
        }

        // A blank app id falls back straight to "em" here, whereas initComboFilter first tries the
        // service app id.
        String appNum = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appNum)){
            appNum = "em";
        }

        if (StringUtils.equals("exp", appNum) || StringUtils.equals("cexp", appNum) || StringUtils.equals("tra", appNum)) {
            // 这些应用隐藏收款人导入按钮
            getView().setVisible(Boolean.FALSE, new String[]{"importdata"});
        }

        boolean isLookUp = ((ListShowParameter)this.getView().getFormShowParameter()).isLookUp();
        // The combo filter is skipped for lookup lists and for full apps, except that "dhc" always
        // gets it; e.g. a non-lookup "dhc" list with isFullApp true still reaches initComboFilter.
        if (isLookUp || (isFullApp(appNum) && !StringUtils.equals("dhc", appNum))) {
        } else {
            this.initComboFilter(filterContainerInitEvent);
        }

    }

    /**
     * A non-empty "datafilter" custom parameter overrides the service: "true" in any letter case
     * gives true and any other text gives false; only an absent or empty parameter falls through
     * to CommonServiceHelper.
     */
    private boolean isFullApp(String appId) {
        String datafilter = (String)this.getView().getFormShowParameter().getCustomParam("datafilter");
        if (StringUtils.isNotEmpty(datafilter)) {
            return Boolean.parseBoolean(datafilter);
        } else {
            return CommonServiceHelper.isFullApp(appId);
        }
    }

    /**
     * 初始化组织过滤（创建组织或XK模式下的使用组织）
     *
     * @param filterContainerInitEvent
     */
    private void initComboFilter(FilterContainerInitEvent filterContainerInitEvent) {
        // The non-XK branch builds a new single-select "createorg" column, while the XK branch
        // reuses the existing "useorg.id" column.
        if (!ErCommonUtils.isXkModeType()){
            String appId = this.getView().getFormShowParameter().getAppId();
            if (StringUtils.isBlank(appId)) {
                appId = this.getView().getFormShowParameter().getServiceAppId();
            }
            if (StringUtils.isBlank(appId)){
                appId = "em";
            }
            // The permission result here only decides whether the new column is mandatory: a user
            // with permission on all organizations may leave it empty.
            HasPermOrgResult orgsResult  = PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(),"01",appId,"er_payeer","47150e89000000ac");

            List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();
            CommonFilterColumn orgFilterColumn = new CommonFilterColumn("createorg");
            orgFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("创建组织","PayeeListOrgFilterPlugin_0","fi-er-formplugin", new Object[0])));
            orgFilterColumn.setMulti(false);
            orgFilterColumn.setMustInput(true);
            if (orgsResult.hasAllOrgPerm()) {
                orgFilterColumn.setMustInput(false);
            }
            // Index 0 puts the created-organization column ahead of the existing common columns.
            commonFilterColumns.add(0, orgFilterColumn);

            // An empty cached list counts as a miss, so an empty organization list is fetched
            // again on every initialization.
            String adminOrgsCache = this.getPageCache().get("adminOrgs");
            List<Long> adminOrgs = null;
            if (!StringUtils.isEmpty(adminOrgsCache)) {
                adminOrgs = (List<Long>) SerializationUtils.deSerializeFromBase64(adminOrgsCache);
            }
            if (adminOrgs == null || adminOrgs.isEmpty()) {
                adminOrgs = OrgUnitServiceHelper.getAllOrgByViewId(1l, false);
                this.getPageCache().put("adminOrgs", SerializationUtils.serializeToBase64(adminOrgs));
            }

            new QFilter("id", "in", adminOrgs);
            // Organization ids the current user may query for "er_payeer" in this app; they are
            // intersected with adminOrgs below.
            List<Long> allPermCompanyIds = ErPermissionServiceHelper.getOrgListWithQueryPerm(appId,"er_payeer");

            // Only organizations with pattern type "1" or "2" are offered, the same restriction
            // that filterContainerBeforeF7Select adds to the picker.
            QFilter orgPatternFilter = new QFilter("orgpattern.patterntype", "in", new String[]{"1", "2"});
            String adminOrgDymCache = this.getPageCache().get("adminOrgDym");
            DynamicObjectCollection adminOrgDym = null;
            if (!StringUtils.isEmpty(adminOrgDymCache)) {
                adminOrgDym = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(adminOrgDymCache);
            }

            if (adminOrgDym == null) {
                adminOrgDym = new DynamicObjectCollection();
            }
            // The organization rows are queried only when nothing usable was cached for this page.
            if (adminOrgDym.isEmpty()) {
                QFilter batchIdFilter = null;
                // allPermCompanyIds和adminOrgs取交集，然后取值，查询该交集部分的组织，如果超过25条则不在拉取，
                Set<Long> allPermSet = new HashSet<>(allPermCompanyIds);
                Set<Long> intersectedSet = new HashSet<>(adminOrgs); // 复制adminOrgs，避免修改原列表
                intersectedSet.retainAll(allPermSet); // 求交集
                allPermSet = null; // 释放空间

                List<Long> intersectedIds = new ArrayList<>(intersectedSet);
                intersectedSet = null; // 释放空间
                // The intersected ids are queried in slices so each IN clause holds at most 2000
                // ids; e.g. 4500 ids give slices [0,2000), [2000,4000) and [4000,4500).
                int batchSize = 2000; // 每批查询的ID数量
                for (int i = 0; i < intersectedIds.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, intersectedIds.size());
                    List<Long> batchIds = intersectedIds.subList(i, end); // 获取当前批次的ID子集
                    batchIdFilter = new QFilter("id", "in", batchIds);
                    DynamicObjectCollection batchDym =QueryServiceHelper.query("bos_org", "id, name", new QFilter[]{orgPatternFilter, batchIdFilter}, null);
                    adminOrgDym.addAll(batchDym);
                    // The size check runs after a whole slice is added, so the collection can end
                    // well above 25; e.g. a first slice returning 300 rows keeps all 300 and stops
                    // there.
                    if (adminOrgDym.size() > 25) {
                        // 如果已经获取到超过25个组织，则不再继续查询
                        break;
                    }
                }

                // The collection is cached even when empty, but the isEmpty check above makes an
                // empty cached value trigger a new query next time.
                this.getPageCache().put("adminOrgDym", SerializationUtils.serializeToBase64(adminOrgDym));
            }

            // Rows become an id-to-name map so duplicate ids yield one combo item, keeping the
            // first name; the resulting map gives no guaranteed order, so combo order need not
            // follow query order.
            Map<Object, String> orgIdNameMap = adminOrgDym.stream()
                    .filter(e -> e != null && Long.valueOf(e.getLong("id")) != null) // 过滤掉ID为null的记录
                    .collect(Collectors.toMap(
                            e -> e.getLong("id"),
                            e -> e.getString("name"),
                            (e1, e2) -> e1 // 如果存在相同的键，保留第一个出现的值
                    ));
            List<ComboItem> comboItems = new ArrayList(orgIdNameMap.size());
            Iterator<Map.Entry<Object, String>> it = orgIdNameMap.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<Object, String> orgIdName = it.next();
                // Keys come from getLong, so the Object key is cast back to Long.
                Long orgId =(Long) orgIdName.getKey();
                String localName = orgIdName.getValue();
                if (orgId != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(localName));
                    item.setValue(orgId.toString());
                    comboItems.add(item);
                }
            }

            // The default is the current user's company; only if none is found does the first
            // combo item with a non-empty value become the default.
            String defaultValue = "";
            Long currentUserID = CommonServiceHelper.getCurrentUserID();
            if (currentUserID != null) {
                Long defaultCompanyId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
                if (defaultCompanyId != null) {
                    defaultValue = defaultCompanyId.toString();
                    // The cache gets the company id before it is checked against the combo items,
                    // so it can hold an id that the column does not preselect.
                    this.getPageCache().put("payeecreateorg", defaultValue);
                }
            }

            if (StringUtils.isEmpty(defaultValue)) {
                Iterator<ComboItem> itemIterator = comboItems.iterator();

                while(itemIterator.hasNext()) {
                    ComboItem item = itemIterator.next();
                    if (!StringUtils.isEmpty(item.getValue())) {
                        defaultValue = item.getValue();
                        this.getPageCache().put("payeecreateorg", defaultValue);
                        break;
                    }
                }
            }

            String finalDefaultValue = defaultValue;
            // A default that matches no combo item is cleared; e.g. company 100 absent from the
            // items leaves the column empty while "payeecreateorg" still holds "100".
            if (comboItems.stream().filter(e -> StringUtils.equals(e.getValue(), finalDefaultValue)).count() == 0L) {
                defaultValue = null;
            }

            orgFilterColumn.setComboItems(comboItems);
            orgFilterColumn.setDefaultValue(defaultValue);

        } else {
            List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();
            // 收款人信息的使用组织过滤控件
            Optional<FilterColumn> optional = commonFilterColumns.stream()
                    .filter(column -> column.getFieldName().equals("useorg.id")).findFirst();
            CommonFilterColumn orgFilterColumn = null;
            // When the "useorg.id" column is absent, the items are still built but never applied,
            // because the assignment below is guarded by a null check.
            if (optional.isPresent()) {
                orgFilterColumn = (CommonFilterColumn) optional.get();
            }
            String bosOrgsCache = this.getPageCache().get("bosOrgs");
            List<Long> bosOrgs = null;
            if (!StringUtils.isEmpty(bosOrgsCache)) {
                bosOrgs = (List<Long>) SerializationUtils.deSerializeFromBase64(bosOrgsCache);
            }
            if (bosOrgs == null || bosOrgs.isEmpty()) {
                bosOrgs = OrgUnitServiceHelper.getAllOrgByViewId(10l, false);
                this.getPageCache().put("bosOrgs", SerializationUtils.serializeToBase64(bosOrgs));
            }

            QFilter orgIdFilter = new QFilter("id", "in", bosOrgs);
            String appId = this.getView().getFormShowParameter().getAppId();
            if (StringUtils.isBlank(appId)) {
                appId = this.getView().getFormShowParameter().getServiceAppId();
            }
            if (StringUtils.isBlank(appId)){
                appId = "em";
            }
            // Organization ids permitted for "er_payeer" under XK mode; the query ANDs them with
            // the bosOrgs list.
            List<Long> allPermCompanyIds = ErPermissionServiceHelper.getOrgListWithPermForXK(appId, "er_payeer", "47150e89000000ac");
            QFilter allPermcCmpanyFilter = new QFilter("id", "in", allPermCompanyIds);

            String bosOrgDymCache = this.getPageCache().get("bosOrgDym");
            DynamicObjectCollection bosOrgDym = null;
            if (!StringUtils.isEmpty(bosOrgDymCache)) {
                bosOrgDym = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(bosOrgDymCache);
            }
            // Unlike the non-XK branch, there is no batching and no 25-row stop here: all
            // permitted organizations are queried at once.
            if (bosOrgDym == null || bosOrgDym.isEmpty()) {
                bosOrgDym = QueryServiceHelper.query("bos_org", "id, name", new QFilter[]{orgIdFilter, allPermcCmpanyFilter}, null);
                this.getPageCache().put("bosOrgDym", SerializationUtils.serializeToBase64(bosOrgDym));
            }
            Map<Object, String> orgIdNameMap = bosOrgDym.stream()
                    .filter(e -> e != null && Long.valueOf(e.getLong("id")) != null) // 过滤掉ID为null的记录
                    .collect(Collectors.toMap(
                            e -> e.getLong("id"),
                            e -> e.getString("name"),
                            (e1, e2) -> e1 // 如果存在相同的键，保留第一个出现的值
                    ));
            List<ComboItem> comboItems = new ArrayList(orgIdNameMap.size());
            Iterator<Map.Entry<Object, String>> it = orgIdNameMap.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<Object, String> orgIdName = it.next();
                Long orgId =(Long) orgIdName.getKey();
                String localName = orgIdName.getValue();
                if (orgId != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(localName));
                    item.setValue(orgId.toString());
                    comboItems.add(item);
                }
            }
            // 默认使用组织取当前组织

            String defaultValue = String.valueOf(RequestContext.get().getOrgId());
            // The current request organization is cached as the use organization whether or not it
            // appears among the combo items.
            this.getPageCache().put("payeeuseorg", defaultValue);

            String finalDefaultValue = defaultValue;
            // As in the non-XK branch, the preselection is dropped when the current organization
            // is not offered, though the cached value stays.
            if (comboItems.stream().filter(e -> StringUtils.equals(e.getValue(), finalDefaultValue)).count() == 0L) {
                defaultValue = null;
            }
            if (orgFilterColumn != null) {
                orgFilterColumn.setComboItems(comboItems);
                orgFilterColumn.setDefaultValue(defaultValue);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FilterParameter filterParameter = args.getFilterParameter();
        if (filterParameter != null) {
            List<QFilter> qFilters = filterParameter.getQFilters();
            for (QFilter filter : qFilters) {
                // A top-level filter on "createorg.id" updates the cached created organization
                // through changeCreateOrg.
                if (StringUtils.equals("createorg.id",filter.getProperty())){
                    Object value = filter.getValue();
                    this.changeCreateOrg(value);
                }

                // In XK mode the filter text is searched for "useorg.id"; if the top-level
                // property is something else, the nested filters are scanned for it instead.
                if (ErCommonUtils.isXkModeType() && filter.toString().contains("useorg.id")){
                    if (!filter.getProperty().equals("useorg.id")){
                        List<QFilter.QFilterNest> nests = filter.getNests(true);
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter filter1 = nest.getFilter();
                            if (filter1.getProperty().equals("useorg.id")){
                                Object value = filter1.getValue();
                                // Only a single Long value is recorded; any other value type
                                // leaves the previous "payeeuseorg" in place.
                                if (value instanceof Long) {
                                    this.getPageCache().put("payeeuseorg", value.toString());
                                    // This break only ends the scan of nested filters; the loop
                                    // over the remaining top-level filters continues.
                                    break;
                                }
                            }
                        }
                    } else {
                        Object value = filter.getValue();
                        if (value instanceof Long) {
                            this.getPageCache().put("payeeuseorg", value.toString());
                            // This break leaves the loop over all top-level filters, so filters
                            // listed after the use-organization one are not inspected.
                            break;
                        }
                    }
                }

            }
        }

        //收款人数据隔离过滤逻辑
        boolean isDataSegregation = ErStdConfig.getPayeerDataSegregation();
        // With payee data segregation on, the created-organization value is read from the search
        // arguments themselves, independent of the QFilter list above.
        if (isDataSegregation){
            Object value = args.getFilterValue("createorg.id");
            this.changeCreateOrg(value);
        }
    }

    /**
     * Only a Long value is stored as "payeecreateorg"; null or any other type leaves the cached
     * value unchanged.
     */
    private void changeCreateOrg(Object value) {
        if (value instanceof Long) {
            String appNum = this.getView().getFormShowParameter().getAppId();
            if (StringUtils.isBlank(appNum)){
                appNum = "em";
            }
            this.getPageCache().put("payeecreateorg", value.toString());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The created-organization picker in the filter panel is limited to organization pattern
        // types "1" and "2", matching the combo built in initComboFilter.
        if (StringUtils.equals("createorg.id", fieldName)){
            List<QFilter> qfilters = args.getQfilters();
            QFilter orgPatternFilter = new QFilter("orgpattern.patterntype", "in", new String[]{"1", "2"});
            qfilters.add(orgPatternFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        // The key joins user id, account id and tenant id with no separator, giving one entry per
        // user within an account and tenant.
        String appkeyandentitykey = "erpayeeimport_" + RequestContext.get().getCurrUserId()+ RequestContext.get().getAccountId()
                + RequestContext.get().getTenantId() ;
        // The entry is removed before every operation, so a value left by an earlier import never
        // survives into an unrelated operation.
        AppCache.get("er").remove(appkeyandentitykey);

        // For import the entry is rewritten as the app id and the list's entity id joined by ";".
        if (operateKey.equals("importdata")) {
            // 将应用和实体标识保存到应用缓存
            AppCache.get("er").put(appkeyandentitykey, this.getView().getFormShowParameter().getAppId() + ";" + ((AbstractListView)this.getView()).getListModel().getEntityId());
        }
    }
}
