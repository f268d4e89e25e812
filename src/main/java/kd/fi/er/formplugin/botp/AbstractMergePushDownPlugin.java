/*
 * Adds merge-pushdown handling to a BOTP conversion, for target bills built from more than one
 * source bill, and does so only while the config key "merge.pushdown.enable" is true.
 * afterBuildQueryParemeter asks for the source header fields that the later steps read through the
 * field-property map. For each merged target bill, afterFieldMapping first calls
 * handleApplierScenario, which swaps in the current user's data when the source applier data
 * differ. It then reads the resulting applier company and calls validateCostCompanyByShowType,
 * which throws to stop the conversion when cost companies differ.
 */
package kd.fi.er.formplugin.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 合并下推支持插件抽象基类
 *
 */
public abstract class AbstractMergePushDownPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(AbstractMergePushDownPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // These fields must be queried because handleApplierScenario and
        // validateCostCompanyByShowType call getValue on srcfldPro entries for them without a null
        // check, so a field left out here would fail there.
        super.afterBuildQueryParemeter(e);

        // 基础字段
        e.addSrcField("applier");// 申请人
        e.addSrcField("company");// 申请人公司
        e.addSrcField("costcompany");// 承担公司
        e.addSrcField("costdept");// 承担部门
        e.addSrcField("org");// 申请人部门
        e.addSrcField("billno");// 单据编号

        // 分录承担公司
        e.addSrcField("entrycostcompany");
        // 分录承担部门
        e.addSrcField("entrycostdept");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // When the flag is off, the target bills keep exactly what field mapping produced.
        if (!ErStdConfig.getBoolean("merge.pushdown.enable")) {
            return;
        }

        String targetEntityNumber = getTgtMainType().getName();
        // Each target header's "ConvertSource" value holds every source row that was merged into
        // it.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();

            // A bill built from a single source bill needs neither the applier replacement nor the
            // cost-company check.
            if (!this.isMergePush(srcRows, srcfldPro)) {
                continue;
            }

            // This runs before "company" is read below, so the show type may come from the current
            // user's company after replacement.
            this.handleApplierScenario(srcRows, srcfldPro, targetBill);

            Long applierCompanyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
            if (applierCompanyId != null) {
                // The show type decides whether the cost company must match across the merged
                // bills: 2 skips the check, and any other value enforces it.
                int showType = ErCommonUtils.getExpenseAssumeShowTypes(applierCompanyId);
                this.validateCostCompanyByShowType(srcRows, srcfldPro, showType);
            }
        }
    }

    /**
     * Counts distinct source bill ids. Rows from bills 1, 1 and 2 give 2, so the result is true.
     * Several entry rows of one bill give 1, and an empty list gives 0, so both return false.
     */
    protected boolean isMergePush(List<DynamicObject> srcRows, Map<String, DynamicProperty> srcfldPro) {
        return srcRows.stream()
                .map(row -> srcfldPro.get("id").getValue(row))
                .distinct()
                .count() > 1;
    }

    protected void handleApplierScenario(List<DynamicObject> srcRows,
                                         Map<String, DynamicProperty> srcfldPro,
                                         DynamicObject targetBill) {
        List<String> threeFields = Arrays.asList(
                "applier", "org", "company");

        // Each of the three fields must have at most one distinct value across the rows, and null
        // counts as a value. For example, applier A on one bill and B on another fails the check
        // for the whole set.
        boolean allConsistent = threeFields.stream().allMatch(field -> {
            DynamicProperty prop = srcfldPro.get(field);
            return srcRows.stream()
                    .map(row -> prop.getValue(row))
                    .distinct()
                    .count() <= 1;
        });

        if (allConsistent) {
            return;
        }

        // When the applier data disagree, the target takes the applier, department, company, phone
        // and position of the user running the push.
        Long currentUserId = RequestContext.get().getCurrUserId();
        Map<String, Object> currentUserInfo = CoreBaseBillServiceHelper.createNewData(currentUserId);

        targetBill.set("applier", BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user"));

        // Org and costdept both receive the user's department. If the department cannot be
        // resolved, both keep their mapped values, and the same holds for company below.
        Long orgId = ErCommonUtils.getPk(currentUserInfo.get("org"));
        if (orgId != null) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            targetBill.set("org", org);
            targetBill.set("costdept", org);
        }

        Long companyId = ErCommonUtils.getPk(currentUserInfo.get("company"));
        if (companyId != null) {
            targetBill.set("company", BusinessDataServiceHelper.loadSingleFromCache(companyId, "bos_org"));
        }

        // These two values are copied as returned, even when null.
        targetBill.set("tel", currentUserInfo.get("tel"));
        targetBill.set("applierpositionstr", currentUserInfo.get("applierpositionstr"));
    }

    protected void validateCostCompanyByShowType(List<DynamicObject> srcRows,
                                                 Map<String, DynamicProperty> srcfldPro,
                                                 int showType) {
        if (showType == 2) {
            return;
        }

        DynamicProperty costCompanyProp = srcfldPro.get("costcompany");
        // If every row has the same cost company, or there are no rows, the push passes.
        if (srcRows.stream()
                .map(row -> costCompanyProp.getValue(row))
                .distinct()
                .count() <= 1) {
            return;
        }

        Map<String, String> fieldNameMap = getFieldNameMap();
        DynamicProperty billnoProp = srcfldPro.get("billno");
        String fieldName = fieldNameMap.getOrDefault("costcompany", "costcompany");

        StringBuilder detail = new StringBuilder();
        // The insertion-ordered set lists each source bill once, in source order. It is presized
        // for the default 0.75 load factor.
        Set<Object> seenBillIds = new LinkedHashSet<>(srcRows.size() * 4 / 3 + 1);
        for (DynamicObject row : srcRows) {
            Object billId = srcfldPro.get("id").getValue(row);
            if (seenBillIds.add(billId)) {
                String billNo = String.valueOf(billnoProp.getValue(row));
                String displayValue = getFieldDisplayValue(costCompanyProp.getValue(row));
                detail.append("\n- ").append(String.format(
                        ResManager.loadKDString("申请单【%1$s】的%2$s为【%3$s】",
                                "AbstractMergePushDownPlugin_6", "fi-er-formplugin"),
                        billNo, fieldName, displayValue));
            }
        }

        // Throwing here aborts the whole conversion. The message names the field and gives one
        // line per source bill with its bill number and cost company.
        throw new KDBizException(
                String.format(ResManager.loadKDString(
                        "不允许合并下推。要求表头[%1$s]必须一致，但选中的申请单存在差异：",
                        "AbstractMergePushDownPlugin_12", "fi-er-formplugin"),
                        fieldName) + detail);
    }

    /**
     * Gives display labels for header keys. Only "costcompany" is looked up here, and a missing
     * key falls back to the raw key.
     */
    protected Map<String, String> getFieldNameMap() {
        Map<String, String> map = new HashMap<>(8);
        map.put("applier",
                ResManager.loadKDString("申请人",
                        "AbstractMergePushDownPlugin_7", "fi-er-formplugin"));
        map.put("company",
                ResManager.loadKDString("申请人公司",
                        "AbstractMergePushDownPlugin_8", "fi-er-formplugin"));
        map.put("org",
                ResManager.loadKDString("申请人部门",
                        "AbstractMergePushDownPlugin_9", "fi-er-formplugin"));
        map.put("costcompany",
                ResManager.loadKDString("费用承担公司",
                        "AbstractMergePushDownPlugin_10", "fi-er-formplugin"));
        map.put("costdept",
                ResManager.loadKDString("费用承担部门",
                        "AbstractMergePushDownPlugin_11", "fi-er-formplugin"));
        return map;
    }

    /**
     * Null becomes an empty string. A DynamicObject gives its name, or its primary key if it has
     * no name or reading the name fails.
     */
    protected String getFieldDisplayValue(Object fieldValue) {
        if (fieldValue == null) {
            return "";
        }

        if (fieldValue instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject) fieldValue;
            try {
                Object name = dynObj.get("name");
                return name != null ? String.valueOf(name) : String.valueOf(dynObj.getPkValue());
            } catch (Exception e) {
                return String.valueOf(dynObj.getPkValue());
            }
        }

        // A Long is tried first as a bos_org id and then as a bos_user id, and the first non-null
        // name wins. If lookups fail or find nothing, the number itself is returned.
        if (fieldValue instanceof Long) {
            Long id = (Long) fieldValue;
            try {
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org");
                if (obj != null) {
                    Object name = obj.get("name");
                    if (name != null) {
                        return String.valueOf(name);
                    }
                }
            } catch (Exception ignored) {
                // ignore
            }
            try {
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_user");
                if (obj != null) {
                    Object name = obj.get("name");
                    if (name != null) {
                        return String.valueOf(name);
                    }
                }
            } catch (Exception ignored) {
                // ignore
            }
        }

        return String.valueOf(fieldValue);
    }
}
