/*
 * Builds the list filter for picking billing pool rows: it reads the caller's custom parameters,
 * loads the pool configuration of the cost company and turns that configuration into one combined
 * QFilter. Missing parameters, a missing cost company or no configuration each end in a filter
 * that matches nothing. The collector-range rule goes into the event's special data permission
 * slot through setSpecialDataPermQFilter. The status, amount, owner, supplier, cost company,
 * invoice date and expense-sync rules are chained onto one filter that is added as a custom
 * filter. When invoice logging is enabled for this class, a text trace of each decision is built
 * up and written once on whichever exit path is taken.
 */
package kd.fi.er.formplugin.billingpool;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 报账单选择插件
 */
public class BillingPoolSelectPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(BillingPoolSelectPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        boolean enableLog = ErStdConfig.isInvoiceLogClassAllowed("BillingPoolSelectPlugin");
        // The builder exists only when logging is on; every append here is guarded by enableLog
        // and the helper method checks it for null, so nothing touches it otherwise.
        StringBuilder logBuilder = enableLog ? new StringBuilder() : null;

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (MapUtils.isEmpty(customParams)) {
            if (enableLog) {
                logBuilder.append("customParams is empty, return empty result");
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.OTHER, "",
                        "BillingPoolSelect.setFilter", logBuilder.toString());
            }
            // A condition that is false for every row, so the list shows nothing instead of
            // unfiltered data.
            e.addCustomQFilter(QFilter.of("1 != 1"));
            return;
        }
        Object costCompany = customParams.get("costcompany");
        if (costCompany == null) {
            if (enableLog) {
                logBuilder.append("costCompany is null, return empty result");
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.OTHER, "",
                        "BillingPoolSelect.setFilter", logBuilder.toString());
            }
            e.addCustomQFilter(QFilter.of("1 != 1"));
            return;
        }

        // The configuration lookup and the optional cost company rule below both use this primary
        // key, not the raw parameter value.
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        List<BillingPoolConfigModel> poolConfigs = BillingPoolConfigUtils.queryPoolConfigs(costCompanyId);
        if (CollectionUtils.isEmpty(poolConfigs)) {
            if (enableLog) {
                logBuilder.append("no pool config found, costCompanyId=").append(costCompanyId);
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.OTHER, "",
                        "BillingPoolSelect.setFilter", logBuilder.toString());
            }
            e.addCustomQFilter(new QFilter("1", "!=", "1"));
            return;
        }
        if (enableLog) {
            logBuilder.append("costCompanyId=").append(costCompanyId);
        }

        // Base rules are status in the two listed codes, a positive oribalanceamount and a pool
        // type marked as invoice; every later and call narrows this same filter object.
        QFilter filter = new QFilter("billstatus", "in", Arrays.asList("E", "J"));
        filter.and("oribalanceamount", ">", 0);
        filter.and("billpooltype.isinvoice", "=", "1");
        // The caller may pass ids that are already chosen so they cannot be picked twice; the
        // value is handed to not in as given.
        if(customParams.containsKey("billingpoolIds")){
            Object excludeIds = customParams.get("billingpoolIds");
            filter.and("id","not in",excludeIds);
            if (enableLog) {
                logBuilder.append(", excludeIds=").append(excludeIds);
            }
        }
        Long currentUserId = RequestContext.get().getCurrUserId();
        // Only rows where the current user is among the projectower multi-valued base data entries
        // are offered.
        QFilter owerFilter = new QFilter("projectower.fbasedataid.id", "=", currentUserId);
        filter.and(owerFilter);
        if (enableLog) {
            logBuilder.append(", userId=").append(currentUserId);
        }

        // Only the first returned configuration is applied; any further ones for the same company
        // have no effect here.
        BillingPoolConfigModel configModel = poolConfigs.get(0);
        if (enableLog) {
            logBuilder.append(", config[canImport=").append(configModel.canImport())
                    .append(", canManualAdd=").append(configModel.canManualAdd())
                    .append(", equalWl=").append(configModel.equalWl())
                    .append(", equalCostCompany=").append(configModel.equalCostCompany())
                    .append(", ctlType=").append(configModel.getCtlType())
                    .append(", crossYear=").append(configModel.isCrossYear())
                    .append(", selectRange=").append(configModel.getCollectorSelectRange()).append("]");
        }

        // Sets the separate special data permission filter on the event and appends its own trace
        // to the same builder before the custom rules are finished.
        this.setSpecialDataPermQFilter(e, customParams, configModel, logBuilder);

        // Supplier and cost company matching apply only when the configuration allows import or
        // manual add; with both off these two rules are skipped.
        if (configModel.canImport() || configModel.canManualAdd()) {
            // The payer is resolved to its supplier number, then every enabled supplier with
            // status C sharing that number is collected, so rows whose seller org is any of those
            // ids remain.
            if (configModel.equalWl() && customParams.containsKey("billpayerid")) {
                Long payerId = (Long) customParams.getOrDefault("billpayerid", 0L);
                Map<Object, DynamicObject> bdSupplierMap = BusinessDataServiceHelper.loadFromCache(
                        new Object[]{ payerId }, "bd_supplier");
                DynamicObject bdSupplier = bdSupplierMap.get(payerId);
                String number = bdSupplier != null ? bdSupplier.getString("number") : "";
                QFilter qFilter = new QFilter("number", "=", number);
                qFilter.and(new QFilter("enable", "=", "1"));
                qFilter.and(new QFilter("status", "=", "C"));
                DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier",
                        "id,number,name", new QFilter[]{qFilter});
                List<Object> supplierIds = (List) suppliers.stream()
                        .map(sup -> sup.getLong("id"))
                        .collect(Collectors.toList());
                if (enableLog) {
                    logBuilder.append(", supplier[payerId=").append(payerId)
                            .append(", supplierNumber=").append(number)
                            .append(", matchCount=").append(supplierIds.size())
                            .append(", supplierIds=").append(supplierIds).append("]");
                }
                QFilter wlFilter = new QFilter("sellerorg.id", "in", supplierIds);
                // The or sits inside wlFilter, so rows without a seller org are admitted only by
                // this clause and must still meet every other rule.
                wlFilter.or(QFilter.isNull("sellerorg.id"));
                filter.and(wlFilter);
            }

            if (configModel.equalCostCompany()) {
                filter.and("costcompany", "=", costCompanyId);
                if (enableLog) {
                    logBuilder.append(", costCompanyFilter=").append(costCompanyId);
                }
            }
        }

        // Invoice date limits are built only for manual add and only under STRICT_CONTROL; for any
        // other control type the list stays empty and no date rule is added.
        if (configModel.canManualAdd()) {
            LocalDate now = LocalDate.now();
            int currentYear = now.getYear();
            LocalDate firstDayOfYear = LocalDate.of(currentYear, 1, 1);
            List<QFilter> dateFilters = new ArrayList<>();

            //根据配置，设置报账单的截止时间范围-开票日期
            if ("STRICT_CONTROL".equals(configModel.getCtlType())) {
                int periodDay = configModel.getPeriod();
                // For example a period of 30 keeps invoices dated on or after 30 days before
                // today.
                LocalDate startPeriod = now.minusDays(periodDay);
                dateFilters.add(new QFilter("invoicedate", ">=", startPeriod));

                // With cross-year allowed, last year's invoices stay selectable until the first
                // day of the month after getUpToMonth; once that day is before today, invoices
                // must also fall in the current year. An up-to month of 3 gives day 1 of month 4
                // this year, while 12 wraps to January of next year, so the window never closes
                // within the current year.
                if (configModel.isCrossYear()) {
                    int month = configModel.getUpToMonth();
                    if (month == 12) {
                        month = 0;
                        currentYear++;
                    }
                    LocalDate upToMonth = LocalDate.of(currentYear, month + 1, 1);
                    if (upToMonth.isBefore(now)) {
                        dateFilters.add(new QFilter("invoicedate", ">=", firstDayOfYear));
                        if (enableLog) {
                            logBuilder.append(", date[STRICT_CONTROL, periodDay=").append(periodDay)
                                    .append(", startPeriod=").append(startPeriod)
                                    .append(", crossYear exceeded, upToMonth=").append(upToMonth)
                                    .append(", firstDayOfYear=").append(firstDayOfYear).append("]");
                        }
                    } else if (enableLog) {
                        logBuilder.append(", date[STRICT_CONTROL, periodDay=").append(periodDay)
                                .append(", startPeriod=").append(startPeriod)
                                .append(", crossYear not exceeded, upToMonth=").append(upToMonth).append("]");
                    }
                } else {
                    // Without cross-year, invoices from earlier years are always excluded, on top
                    // of the period limit.
                    dateFilters.add(new QFilter("invoicedate", ">=", firstDayOfYear));
                    if (enableLog) {
                        logBuilder.append(", date[STRICT_CONTROL, periodDay=").append(periodDay)
                                .append(", startPeriod=").append(startPeriod)
                                .append(", noCrossYear, firstDayOfYear=").append(firstDayOfYear).append("]");
                    }
                }
            }
            // Joins the collected date filters with and; reduce yields nothing for an empty list,
            // so ifPresent then adds no date rule. Rows with no invoice date always pass the date
            // rule.
            Optional<QFilter> dateFilter =  dateFilters.stream().reduce((pre,nex) -> pre.and(nex));
            dateFilter.ifPresent( item ->  filter.and(item.or(QFilter.isNull("invoicedate"))));
        }

        // Rows must either be not expense-synced and lack a voucherentity link, or be marked
        // ismutilreimburse = 1.
        QFilter expenseSyncNoRelFilter = new QFilter("isexpensesync", "=", "0");
        expenseSyncNoRelFilter.and("voucherentity.id", "is null", null);
        QFilter expenseSyncRelFilter = new QFilter("ismutilreimburse", "=", "1");
        filter.and(expenseSyncNoRelFilter.or(expenseSyncRelFilter));

        // The complete filter text is logged just before it is handed to the event.
        if (enableLog) {
            logBuilder.append(", filter=").append(filter);
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.OTHER, "",
                    "BillingPoolSelect.setFilter", logBuilder.toString());
        }
        e.addCustomQFilter(filter);
    }

    /**
     * 根据归集人选择范围设置特殊数据权限过滤条件
     *
     * @param e             setFilter事件
     * @param customParams  自定义参数
     * @param configModel   报账单池配置模型
     * @param logBuilder    日志构建器（可为null）
     */
    private void setSpecialDataPermQFilter(SetFilterEvent e, Map<String, Object> customParams,
                                           BillingPoolConfigModel configModel, StringBuilder logBuilder) {
        // The collector select range from the configuration, the current user and the org and
        // company keys from the parameters together decide the user filter that BillingPoolUtils
        // builds.
        String selectRange = configModel.getCollectorSelectRange();
        Map<String, Object> orgInfo = new HashMap<>(2);
        orgInfo.put("org", ErCommonUtils.getPk(customParams.get("org")));
        orgInfo.put("company", ErCommonUtils.getPk(customParams.get("company")));

        RequestContext reqContext = RequestContext.get();
        Long currentUserId = reqContext.getCurrUserId();
        QFilter userFilter = BillingPoolUtils.getUserFilterByCollectorRange(
                selectRange, currentUserId, orgInfo);
        // Set on the event's special data permission slot, apart from the custom filter chain
        // built in setFilter.
        e.setSpecialDataPermQFilter(userFilter);

        // logBuilder is null when logging is off, so this null check plays the role of enableLog.
        if (logBuilder != null) {
            logBuilder.append(", specialDataPerm[selectRange=").append(selectRange)
                    .append(", userId=").append(currentUserId)
                    .append(", orgInfo=").append(orgInfo)
                    .append(", specialDataPermQFilter=").append(e.getSpecialDataPermQFilter())
                    .append("]");
        }
    }
}
