/*
 * Converts public reimbursement bills into finance payable bills (ap_finapbill). initVariable
 * reads the mode from the PubReimburseToFinApMode config, and the mode decides how loans and
 * prepayments are carried over. In modes 1 and 2, beforeBuildRowCondition traces the
 * reimbursements back to their loan or prepay bills and collects the part-payment pay bills
 * (cas_paybill) issued from them into itemList. afterCreateLink then turns those pay bills into
 * rows of each payable bill's preentry. afterCreateTarget copies the first written-off loan's id
 * and number into every detail entry, and in mode 1 it rejects bills that write off more than one
 * distinct loan.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公报销单下推财务应付单逻辑
 */
public class PubReimburseToFinApBotpPlugin extends AbstractConvertPlugIn {

    /**
     * Holds the part-payment pay bills found in beforeBuildRowCondition, for afterCreateLink to
     * turn into preentry rows; it stays null when none are found.
     */
    List<DynamicObject> itemList;

    private static final String stdConfigKey = "PubReimburseToFinApMode";

    private String mode;

    public void initVariable(InitVariableEventArgs e) {
        mode = ErStdConfig.get(stdConfigKey);
        // A blank or missing config value falls back to mode "1".
        mode = StringUtils.isBlank(mode) ? "1" : mode;
    }

    private Set<Long> findPayBillIds(Long[] reimburseIds) {
        Set<Long> payIds = new HashSet<>();
        Map<String, HashSet<Long>> sourceBillMap =
                BFTrackerServiceHelper.findSourceBills("er_publicreimbursebill", reimburseIds);
        for (Map.Entry<String, HashSet<Long>> entry : sourceBillMap.entrySet()) {
            if (!ErEntityTypeUtils.isPrePayBill(entry.getKey()) && !ErEntityTypeUtils.isDailyLoanBill(entry.getKey())) {
                continue;
            }
            HashSet<Long> payBillIds = BFTrackerServiceHelper
                    .findTargetBills(entry.getKey(), entry.getValue().toArray(new Long[0])).get("cas_paybill");
            if (payBillIds != null) {
                payIds.addAll(payBillIds);
            }
        }
        return payIds;
    }

    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
        // 获取目标实体编码
        String tgtEntityNumber = getTgtMainType().getName();

        // 源实体编码
        String srcEntityNNumber = getSrcMainType().getName();

        // 获取目标单集合
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtEntityNumber);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();

            // ConvertSource holds the source rows behind this target bill. The id of the first row
            // is used as the source bill id when the reimbursement is loaded.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // 获取一行分录
            DynamicObject srcRow0 = srcRows.get(0);
            long srcId = srcRow0.getLong("id");
            // 查询源单
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(srcEntityNNumber, "writeoffmoney,writeoffmoney.loanbillnov1,writeoffmoney.sourcebillid",
                    new QFilter[]{new QFilter("id", "=", srcId)});

            DynamicObjectCollection writeoffMoneyCol = sourceBill.getDynamicObjectCollection("writeoffmoney");
            // 检查报销核销行是否存在借款/预付单编号loanbillnov1
            Set<String> loanbillNumbers = writeoffMoneyCol.stream().filter(row -> !StringUtils.isBlank(row.getString("loanbillnov1")))
                    .map(row -> row.getString("loanbillnov1")).collect(Collectors.toSet());
            // 配置项为严格按单下推时报错提示
            if ("1".equals(mode) && loanbillNumbers.size() > 1) {
                if (ErCommonUtils.isXkModeType()) {
                    throw new KDBizException(ResManager.loadKDString("当前单据存在多笔核销借款/预付，不支持下推财务应付单，请分单核销后下推。", "PubReimburseToFinApBotpPlugin_1","fi-er-formplugin"));
                }
                throw new KDBizException(ResManager.loadKDString("费用全局参数“PubReimburseToFinApMode“设置为1，且当前单据存在多笔核销借款，不能正常下推映射至财务应付单核销，需将费用全局参数“PubReimburseToFinApMode”调整为2再执行该操作。", "PubReimburseToFinApBotpPlugin_0",
                        "fi-er-formplugin"));
            }

            // Only the first row with a loan number is used, so in mode 2 with several loans,
            // every detail entry gets the first loan's sourcebillid and loanbillnov1.
            DynamicObject firstWriteoff = writeoffMoneyCol.stream().filter(row -> !StringUtils.isBlank(row.getString("loanbillnov1"))).findFirst().orElse(null);
            if (firstWriteoff != null) {
                long corebillid = firstWriteoff.getLong("sourcebillid");
                String corebillno = firstWriteoff.getString("loanbillnov1");
                // 将corebillid、corebillno写入目标单明细分录
                DynamicObjectCollection detailEntries = targetBill.getDynamicObjectCollection("detailentry");
                if (detailEntries != null) {
                    for (DynamicObject detailEntry : detailEntries) {
                        detailEntry.set("corebillid", corebillid);
                        detailEntry.set("corebillno", corebillno);
                    }
                }
            }
        }
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // When pushValidator returns true, the method returns at once and no pay bills are
        // collected.
        if (ErChangeAccountConvertUtils.pushValidator(this, e)) {
            return;
        }
        // 模式为1或2时收集上游借款/预付单关联的分批付款单
        if ("1".equals(mode) || "2".equals(mode)) {
            List<ListSelectedRow> selectedRows = e.getSelectedRows();
            List<Object> pkLists = selectedRows.stream().map((v) -> v.getPrimaryKeyValue()).collect(Collectors.toList());
            // 选中的报销单主键
            if (pkLists == null || pkLists.size() == 0) {
                return;
            }

            // Each selected key is cast to Long; keys of any other type throw ClassCastException.
            Long[] pkArray = new Long[pkLists.size()];
            int index = 0;
            for (Object pk : pkLists) {
                pkArray[index] = (Long) pk;
                index++;
            }

            // 获取报销单的源单
            Map<String, HashSet<Long>> sourceBillMap =
                    BFTrackerServiceHelper.findSourceBills("er_publicreimbursebill", pkArray);
            List<DynamicObject> payList = new ArrayList<>();
            for (Map.Entry<String, HashSet<Long>> entry : sourceBillMap.entrySet()) {
                // 仅处理预付单和借款单
                if (!ErEntityTypeUtils.isPrePayBill(entry.getKey()) && !ErEntityTypeUtils.isDailyLoanBill(entry.getKey()))
                {
                    continue;
                }
                // 获取借款单或预付单下游的付款单
                Map<String, HashSet<Long>> loanBillMap = BFTrackerServiceHelper
                        .findTargetBills(entry.getKey(), entry.getValue().toArray(new Long[0]));
                // Only downstream bills of type cas_paybill are loaded, with the header and entry
                // amount fields that afterCreateLink copies.
                if (loanBillMap.get("cas_paybill") != null && loanBillMap.get("cas_paybill").size() > 0) {
                    DynamicObject[] paybillList = BusinessDataServiceHelper.load("cas_paybill",
                            "id,billno,org,paymenttype,currency,exchangerate,payeetype,payeename,entry.settleorg,entry.e_payableamt, entry.e_actamt,entry.e_unsettledamt,bizdate,description",
                            new QFilter[] { new QFilter("id", "in", loanBillMap.get("cas_paybill").toArray(new Long[0])) });
                    // Pay bills are kept only if their payment type is set and flagged
                    // ispartpayment; a pay bill with no payment type is dropped.
                    paybillList = Arrays.stream(paybillList).filter(bill ->
                            bill.getDynamicObject("paymenttype") != null && bill.getDynamicObject("paymenttype").getBoolean("ispartpayment")).collect(Collectors.toList())
                            .toArray(new DynamicObject[0]);
                    payList.addAll(Arrays.asList(paybillList));
                }
            }
            if (!payList.isEmpty()) {
                // itemList is assigned only when at least one pay bill was found.
                itemList = payList;
            }
        }
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        if ("1".equals(mode) || "2".equals(mode)) {
            if (itemList == null || itemList.size() < 1) {
                return;
            }
            Map<String, List<ExtendedDataEntity>> extDataEntityMap =
                    e.getTargetExtDataEntitySet().getExtDataEntityMap();
            List<ExtendedDataEntity> ap_finapbill = extDataEntityMap.get("ap_finapbill");
            if (ap_finapbill == null || ap_finapbill.isEmpty()) {
                return;
            }
            // Each payable bill gets rows only for the collected pay bills behind its own source
            // reimbursements, one row per pay bill entry.
            for (ExtendedDataEntity apBillEntity : ap_finapbill) {
                DynamicObject dataEntity = apBillEntity.getDataEntity();
                DynamicObjectCollection preentry = dataEntity.getDynamicObjectCollection("preentry");
                List<DynamicObject> srcRows = (List<DynamicObject>) apBillEntity.getValue("ConvertSource");
                if (srcRows == null || srcRows.isEmpty()) {
                    continue;
                }
                Set<Long> srcIds = srcRows.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
                Set<Long> ownPayIds = findPayBillIds(srcIds.toArray(new Long[0]));
                for (DynamicObject item : itemList) {
                    if (!ownPayIds.contains(item.getLong("id"))) {
                        continue;
                    }
                    DynamicObjectCollection entry = item.getDynamicObjectCollection("entry");
                    for (DynamicObject payEntry : entry) {
                        // Each new row takes the preentry row type, so it has the same fields as
                        // the rows already in the collection.
                        DynamicObject offRow = new DynamicObject(preentry.getDynamicObjectType());
                        offRow.set("y_billid", item.getPkValue());
                        offRow.set("y_billtype", "cas_paybill");
                        offRow.set("y_billno", item.get("billno"));
                        offRow.set("y_currency", item.get("currency"));
                        offRow.set("y_exchangerate", item.get("exchangerate"));
                        offRow.set("y_asstacttype", item.get("payeetype"));
                        offRow.set("y_asstact", item.get("payeename"));
                        // The amount fields come from the pay bill entry, while currency, rate,
                        // payee and date come from the pay bill header.
                        offRow.set("y_amount", payEntry.get("e_payableamt"));
                        offRow.set("y_actamt", payEntry.get("e_actamt"));
                        offRow.set("y_unsettleamt", payEntry.get("e_unsettledamt"));
                        offRow.set("y_date", item.get("bizdate"));
                        offRow.set("y_description", item.get("description"));
                        // seq continues after the rows already present; with two existing rows the
                        // new row gets 3.
                        offRow.set("seq", preentry.size() + 1);
                        preentry.add(offRow);
                    }
                }
            }
        }
    }

}
