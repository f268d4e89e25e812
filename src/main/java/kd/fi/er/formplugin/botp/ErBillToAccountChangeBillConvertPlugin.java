/*
 * Converts expense bills into account change bills ("er_accountchangebill").
 * beforeBuildRowCondition limits which selected bills or account entries may be pushed, by
 * checking company storage limits, then unfinished downstream change bills, then, for public
 * reimburse bills, downstream finance payables, apply-pay links and bill status. Each failed check
 * sets a description, an expression and a QFilter together and returns, so only the first failing
 * check applies. After field mapping, supplier, customer and casorg ids are filled on
 * originalentry rows for three source types. Every new originalentry row is then copied into a
 * changeentry row through the fixed field map.
 */
package kd.fi.er.formplugin.botp;

import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: er单据 下推 收款信息变更 转换插件
 */
public class ErBillToAccountChangeBillConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Maps each originalentry field to its changeentry counterpart. It is built once at class
     * load, so the XK-mode entry depends on the mode at that moment.
     */
    private static final Map<String, String> ORIGIN_CHANGE_PROP_MAP;
    private static final String FINAPBILL_ENTITYID = "ap_finapbill";
    private static final String APPLYPAY_ENTITYID = "er_applypaybill";

    static {
        // Collectors.toMap throws on a duplicate key, so every left-hand field name must stay
        // unique.
        Map<String, String> tamp = Arrays.stream(new String[][]{{"sourcebillno", "changebillno"},
                {"sourcerow", "changerow"},
                {"payertype", "changepayertype"},
                {"payername", "changepayername"},
                {"payeer", "changepayeer"},
                {"payeraccount", "changepayeraccount"},
                {"supplier_id", "changesupplier_id"},
                {"customer_id", "changecustomer_id"},
                {"casorg_id", "changecasorg_id"},
                {"payeraccountname", "changepayeraccountname"},
                {"payerbank", "changepayerbank"},
                {"sourcecurrency", "changecurrency"},
                {"sourceamount", "changeamount"},
                {"sourcebillid", "changebillid"},
                {"sourceentryid", "changeentryid"},
                {"sourcebilltype", "changebilltype"},
        }).collect(Collectors.toMap(entry -> entry[0], entry -> entry[1]));

        if (ErCommonUtils.isXkModeType()) {
            //该模式下存在往来单位
            tamp.put("othercontactunit", "changeothercontactunit");
        }
        // Wrapped as unmodifiable so no caller can change the shared copy rules.
        ORIGIN_CHANGE_PROP_MAP = Collections.unmodifiableMap(tamp);
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Primary keys are cast to Long, so a selected row with a non-Long key would throw a
        // ClassCastException here.
        Long[] billIDs = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).toArray(Long[]::new);
        String srcBillType = getSrcMainType().getName(); //源单类型中使用该方法，获取到的是单据标识，而不是单据名称
        //存量租户不允许选中单据进行收款信息变更
        DynamicObjectCollection query = QueryServiceHelper.query(srcBillType, "id,company", new QFilter[]{new QFilter("id", "in", billIDs)});
        // Groups bill ids by company, for example bills 10 and 11 of company 1 give {1: [10, 11]}.
        ArrayListMultimap<Long, Long> multiMap = ArrayListMultimap.create();
        for (int i = 0; i < query.size(); i++) {
            multiMap.put(((DynamicObject) query.get(i)).getLong("company"), ((DynamicObject) query.get(i)).getLong("id"));
        }
        List<QFilter> custQFilters = e.getCustQFilters();

        if (!multiMap.isEmpty()) {
            Set<Long> keySet = multiMap.keySet();
            List<Long> limitedBillIds = new ArrayList<>();
            for (Long companyid : keySet) {
                // Bills of every company that hits the storage limit are excluded, and the
                // method then returns, so none of the later checks run for this selection.
                if (ErCommonUtils.storageLimits(companyid, srcBillType)) {
                    limitedBillIds.addAll(multiMap.get(companyid));
                }
            }
            if (!limitedBillIds.isEmpty()) {
                e.setCustFilterDesc(ResManager.loadKDString("选中单据没有收款信息，不支持收款信息变更。", "ErBillToAccountChangeBillConvertPlugin_storageLimits",
                        "fi-er-formplugin", new Object[]{}));
                // The second %s takes an empty string, so the expression reads, for example,
                // "id not in (10,11)".
                e.setCustFilterExpression(String.format("id not in (%s%s)", StringUtils.join(limitedBillIds, ","), ""));
                custQFilters.add(new QFilter("id", "not in", limitedBillIds));
                return;
            }
        }

        // These downstream tracking rows are reused below by the public-reimburse handler.
        List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(srcBillType, billIDs, null);
        //如果被下推过收款信息变更，不能再次进行查询
        Long tableID = EntityMetadataCache.loadTableDefine("er_accountchangebill", "originalentry").getTableId();
        // Keeps only links into the change bill's originalentry table. The entry ids are
        // change-bill originalentry row ids, not source entry ids.
        Set<Long> exsitPushEntry = bfRows.stream().filter(bfRow -> bfRow.getId().getTableId().compareTo(tableID) == 0)
                .map(bfRow -> bfRow.getId().getEntryId()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("originalentry.id", "in", exsitPushEntry);
        qFilter.and("billstatus", "not in", new String[]{"E", "I"});
        DynamicObjectCollection exsitChangeBill = QueryServiceHelper.query("er_accountchangebill",
                "billno,originalentry.sourceentryid, originalentry.sourcebillno, originalentry.sourcerow", new QFilter[]{qFilter});
        // The source account entry ids of the blocking change bills become the entries excluded
        // below.
        Set<Long> sourceEntryIds = exsitChangeBill.stream()
                .map(row -> Long.valueOf(row.getString("originalentry.sourceentryid")))
                .collect(Collectors.toSet());

        if (!exsitChangeBill.isEmpty()) {
            // 如果这里报错，那么后面就没有必要执行了
            String template = ResManager.loadKDString("单据%1$s收款信息第%2$s行存下游存在途收款信息变更单%3$s，无法再进行收款信息变更。",
                    "ErBillToAccountChangeBillConvertPlugin_0", "fi-er-formplugin", new Object[0]);
            // Builds one message line per blocking change bill, giving the source bill number, the
            // row and the change bill number.
            StringBuilder errMsgBuilder = new StringBuilder();
            for (DynamicObject bill : exsitChangeBill) {
                errMsgBuilder.append(String.format(template, bill.getString("originalentry.sourcebillno"),
                        bill.getString("originalentry.sourcerow"), bill.getString("billno")));
                errMsgBuilder.append("\n");
            }

            e.setCustFilterDesc(errMsgBuilder.toString());
            // Only the entries already under change are excluded, so other entries of the same
            // bills stay selectable.
            e.setCustFilterExpression(String.format("accountentry.id not in (%s%s)", StringUtils.join(sourceEntryIds.toArray(), ","), ""));
            custQFilters.add(new QFilter("accountentry.id", "not in", sourceEntryIds));
            return;
        }

        // The status rules below apply only to public reimburse bills. Other source types end here
        // with no extra filter.
        if (ErEntityTypeUtils.isPublicReimburseBill(srcBillType)) {
            //通用报销单下游存在财务应付单时，不允许下推收款信息变更
            ErChangeAccountConvertUtils.PublicReimBurseBFRowDataHandler handler = ErChangeAccountConvertUtils.PublicReimBurseBFRowDataHandlerBuilder()
                    .setBFRow(bfRows)
                    .build();
            // Any downstream finance payable blocks every selected bill. The filter then requires
            // billstatus = '-1'.
            Map<Long, List<Long>> finApbill = handler.getFinApbill();
            if (!finApbill.isEmpty()) {
                String errMsg = ResManager.loadKDString("当前单据下游存在财务应付单，不能进行收款信息变更。", "ErBillToAccountChangeBillConvertPlugin_2", "fi-er-formplugin",
                        new Object[0]);
                e.setCustFilterDesc(errMsg);
                e.setCustFilterExpression("billstatus = '-1'");
                e.getCustQFilters().add(new QFilter("billstatus", "=", "-1"));
                return;
            }

            // 下游存在申请付款单，申请付款单已出单金额不为0的，也可以进行下推
            Set<Long> canSelectApplyPaybillPks = handler.getAccountEntryAssociateWithApplyPayBill();
            // With apply-pay links, selection is limited to the linked entries and allows status
            // E, or status F with a non-zero built amount.
            if (!canSelectApplyPaybillPks.isEmpty()) {
                custQFilters.add(new QFilter("billstatus", "=", "E")
                        .or(new QFilter("billstatus", "=", "F")
                                .and(new QFilter("accountentry.buildedamount", "!=", BigDecimal.ZERO))));
                custQFilters.add(new QFilter("accountentry.id", "in", canSelectApplyPaybillPks));
                String msg = ResManager.loadKDString("单据状态为“审核通过”、“等待付款”（对应收款分录的已出单金额为0或下游挂账付款申请单已出单金额为0），" +
                        "才可以进行下推变更。", "ErBillToAccountChangeBillConvertPlugin_3", "fi-er-formplugin");
                e.setCustFilterDesc(msg);
                e.setCustFilterExpression(String.format("(billstatus= 'E' or (billstatus='F' and accountentry.buildedamount!=0)) and accountentry.id in (%s)", StringUtils.join(canSelectApplyPaybillPks.toArray(), ",")));
                return;
            }

            // The default rule allows status E, or status F where the entry's built amount is
            // exactly zero.
            QFilter originalQFilter = new QFilter("billstatus", "=", "E")
                    .or(new QFilter("billstatus", "=", "F")
                            .and(new QFilter("accountentry.buildedamount", "=", BigDecimal.ZERO)));
            e.getCustQFilters().add(originalQFilter);//单据状态 审核通过或者等待付款 不能直接修改 通用报销单，等待付款的要求 通用报销单对应的收款信息 未生成业务单据金额为0
            e.setCustFilterExpression("billstatus= 'E' or ( billstatus='F' and accountentry.buildedamount=0 )");
            e.setCustFilterDesc(ResManager.loadKDString("单据状态为“审核通过”、“等待付款”（对应收款分录的已出单金额为0），" +
                    "才可以进行下推变更。", "ErBillToAccountChangeBillConvertPlugin_4", "fi-er-formplugin"));
        }
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        String entityNum = this.getSrcMainType().getName();
        // Only these three source types receive the account-entry supplier, customer and casorg
        // fields, and afterFieldMapping relies on them.
        if ("er_publicreimbursebill".equals(entityNum) || "er_prepaybill".equals(entityNum) || "er_dailyloanbill".equals(entityNum)) {
            e.addSrcField("accountentry.supplier");
            e.addSrcField("accountentry.customer");
            e.addSrcField("accountentry.casorg");
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        String srcEntityNum = this.getSrcMainType().getName();
        // The same three types as in afterBuildQueryParemeter, so these properties exist in the
        // map.
        if ("er_publicreimbursebill".equals(srcEntityNum) || "er_prepaybill".equals(srcEntityNum) || "er_dailyloanbill".equals(srcEntityNum)) {
            DynamicProperty dynamicProperty = (DynamicProperty) e.getFldProperties().get("accountentry.supplier");
            DynamicProperty dynamicProperty1 = (DynamicProperty) e.getFldProperties().get("accountentry.customer");
            DynamicProperty dynamicProperty2 = (DynamicProperty) e.getFldProperties().get("accountentry.casorg");
            // Each originalentry row takes the values from its first source row. Rows without a
            // source are left unchanged.
            ExtendedDataEntity[] changeentries = e.getTargetExtDataEntitySet().FindByEntityKey("originalentry");
            for (ExtendedDataEntity entry : changeentries) {
                List<DynamicObject> convertSource = (List<DynamicObject>) entry.getValue("ConvertSource");
                if (convertSource != null && !convertSource.isEmpty()) {
                    DynamicObject targetEntry = entry.getDataEntity();
                    // The values are written to the *_id fields, which are keys of
                    // ORIGIN_CHANGE_PROP_MAP, so the copy below carries them over.
                    targetEntry.set("supplier_id", dynamicProperty.getValue(convertSource.get(0)));
                    targetEntry.set("customer_id", dynamicProperty1.getValue(convertSource.get(0)));
                    targetEntry.set("casorg_id", dynamicProperty2.getValue(convertSource.get(0)));
                }
            }
        }
        // 将原始分录一次性复制到变更分录中
        ExtendedDataEntity[] changeBills = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity extendedData : changeBills) {
            DynamicObject targetBill = extendedData.getDataEntity();
            this.createChangeEntry(targetBill);
        }

    }

    /**
     * Appends change rows for originalentry rows that have no counterpart yet, pairing rows by
     * index. For example, 3 original rows and 1 change row add change rows for originals 1 and 2.
     * If the change rows already equal or outnumber the originals, nothing is added.
     */
    private void createChangeEntry(DynamicObject targetBill) {
        DynamicObjectCollection changeEntry = targetBill.getDynamicObjectCollection("changeentry");
        DynamicObjectCollection originEntry = targetBill.getDynamicObjectCollection("originalentry");
        int index = changeEntry.size();
        for (int i = index; i < originEntry.size(); i++) {
            DynamicObject originRow = originEntry.get(i);
            DynamicObject changeRow = changeEntry.addNew();
            for (Map.Entry<String, String> entry : ORIGIN_CHANGE_PROP_MAP.entrySet()) {
                // Copies each original field to its change field, for example sourceamount into
                // changeamount.
                changeRow.set(entry.getValue(), originRow.get(entry.getKey()));
            }

        }


    }

}
