/*
 * Restricts two list controls on a personal query page, for trip standards and vehicle standards,
 * to the records that apply to the current user. Both lists get a set-filter listener that looks
 * up the current user's company and reads that company's enabled standard base data from cache.
 * When configured, the listener also keeps only the standards whose reimbursement levels include
 * the user's own level. The resulting ids become an "id in" filter, and an empty result produces a
 * filter that matches nothing.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 差旅费标准及车船费标准--个人
 *
 */
public class TripStandGlobalQueryPersonal extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        setListFilter();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setListFilter();
    }

    private void setListFilter() {
        // The company is resolved when the listener is registered and captured by the lambda; the
        // standards themselves are queried each time the list asks for filters.
        long currUserId = RequestContext.get().getCurrUserId();
        Long companyId = CommonServiceHelper.getCompanyIdByUserId(currUserId);
        setListFilter("accstandbilllist", "er_trip_standard", companyId);
        setListFilter("vehiclestandbillist", "er_trip_vehicle_standard", companyId);
    }

    private void setListFilter(String billlistName, String er_trip_standard, Long companyId) {
        BillList accstandbilllist = (BillList) this.getControl(billlistName);
        accstandbilllist.addSetFilterListener(setFilterEvent -> {
            Collection<DynamicObject> myTripStandard = queryMyTripStandard(companyId, er_trip_standard);
            if (!myTripStandard.isEmpty()) {
                setFilterEvent.getQFilters().add(new QFilter("id", "in", myTripStandard.stream().map(v -> v.get("id")).collect(Collectors.toList())));
            } else {
                // With no matching standards the list gets "id is null" so it shows no rows
                // instead of every record.
                setFilterEvent.getQFilters().add(QFilter.of("id is null"));
            }
        });
    }

    private Collection<DynamicObject> queryMyTripStandard(Long companyId, String entityId) {
        List<DynamicObject> lists = Lists.newArrayListWithCapacity(16);
        if (companyId != null) {
            Object defaultReimlevel = null;
            // 按配置决定是否按当前用户的报销级别过滤
            if ("reimburselevel".equals(ErStdConfig.get("tripstand.query.filter"))) {
                defaultReimlevel = getDefaultReimlevel(RequestContext.get().getCurrUserId(), companyId);
            }
            Set<Object> pkSet = Sets.newHashSet(16);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper
                    .queryBaseDataFromCache(entityId, companyId, enableFilter, "id,reimburselevel_bill");
            for (Iterator<Map.Entry<Object, DynamicObject>> iterator = queryBaseDataFromCache.entrySet()
                    .iterator(); iterator.hasNext(); ) {
                Map.Entry<Object, DynamicObject> entry = iterator.next();
                DynamicObject v = entry.getValue();
                MulBasedataDynamicObjectCollection reimburseLevels = (MulBasedataDynamicObjectCollection) v
                        .get("reimburselevel_bill");

                // 收集报销级别id
                Set<Object> levelSet = null;
                if (reimburseLevels != null) {
                    // Level ids are read from each multi-basedata row's fbasedataid_id; a null
                    // collection leaves levelSet null, which fails any level check.
                    levelSet = reimburseLevels.stream().map(level -> level.get("fbasedataid_id"))
                            .collect(Collectors.toSet());
                }
                // 去重并按报销级别过滤
                if (pkSet.add(v.getPkValue()) && (defaultReimlevel == null || (levelSet != null && levelSet
                        .contains(defaultReimlevel)))) {
                    lists.add(v);
                }
            }
        }
        return lists;
    }

    /**
     * 获取当前用户在该公司下的报销级别id
     *
     * @param currUserId 当前用户id
     * @param companyId  业务公司id
     * @return 报销级别id，未找到时为null
     */
    private static Object getDefaultReimlevel(long currUserId, Long companyId) {
        ErTripStdServiceImp tripStdService = new ErTripStdServiceImp();
        // Returns null when the user has no reimbursement level in this company, which turns off
        // level filtering and shows all enabled standards.
        DynamicObject reimburseLevel = tripStdService.queryReimburseLevel(currUserId, companyId, null);
        if (reimburseLevel != null) {
            return reimburseLevel.getPkValue();
        }
        return null;
    }
}
