package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Rules of pushing expense bills whose payee information (the account entry) can be changed by an account change
 * bill (er_accountchangebill).
 */
public class ErChangeAccountConvertUtils {

    private static final String ACCOUNT_CHANGE_BILL = "er_accountchangebill";

    /**
     * Blocks the push of the selected bills while one of them has an account change bill downstream that is not
     * finished (status neither approved "E" nor closed "I"): the payee information may still change. Sets the
     * push's row condition (billstatus '-1', which no bill has) with a message naming the change bills and returns
     * true; returns false when nothing blocks.
     */
    public static boolean pushValidator(AbstractConvertPlugIn plugin, BeforeBuildRowConditionEventArgs e) {
        Long[] billIds = e.getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).toArray(Long[]::new);
        if (billIds.length == 0) {
            return false;
        }
        Long tableId = EntityMetadataCache.loadTableDefine(ACCOUNT_CHANGE_BILL, "originalentry").getTableId();
        Set<Long> changeEntryIds = BFTrackerServiceHelper.loadTargetRowIds(plugin.getSrcMainType().getName(), billIds, null)
                .stream().filter(row -> tableId.equals(row.getId().getTableId()))
                .map(row -> row.getId().getEntryId()).collect(Collectors.toSet());
        if (changeEntryIds.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("originalentry.id", "in", changeEntryIds);
        filter.and("billstatus", "not in", new String[]{"E", "I"});
        DynamicObjectCollection changeBills = QueryServiceHelper.query(ACCOUNT_CHANGE_BILL, "billno", new QFilter[]{filter});
        if (changeBills.isEmpty()) {
            return false;
        }
        String billNos = changeBills.stream().map(row -> row.getString("billno")).distinct().collect(Collectors.joining(","));
        e.setCustFilterDesc(String.format(ResManager.loadKDString("单据下游存在在途收款信息变更单%s，不能下推。",
                "ErChangeAccountConvertUtils_0", "fi-er-business"), billNos));
        e.setCustFilterExpression(" billstatus = '-1' ");
        e.getCustQFilters().add(new QFilter("billstatus", "=", "-1"));
        return true;
    }

    public static PublicReimBurseBFRowDataHandlerBuilder PublicReimBurseBFRowDataHandlerBuilder() {
        return new PublicReimBurseBFRowDataHandlerBuilder();
    }

    /** Builds a handler over the downstream links of public reimbursement bills. */
    public static class PublicReimBurseBFRowDataHandlerBuilder {
        private List<BFRow> bfRows = new ArrayList<>();

        public PublicReimBurseBFRowDataHandlerBuilder setBFRow(List<BFRow> bfRows) {
            this.bfRows = bfRows == null ? new ArrayList<>() : bfRows;
            return this;
        }

        public PublicReimBurseBFRowDataHandler build() {
            return new PublicReimBurseBFRowDataHandler(bfRows);
        }
    }

    /** Reads the downstream links of public reimbursement bills: finance payables and apply-pay bills. */
    public static class PublicReimBurseBFRowDataHandler {
        private final List<BFRow> bfRows;

        PublicReimBurseBFRowDataHandler(List<BFRow> bfRows) {
            this.bfRows = bfRows;
        }

        /** The finance payable bills (ap_finapbill) pushed from each reimbursement bill, by its id. */
        public Map<Long, List<Long>> getFinApbill() {
            Long tableId = EntityMetadataCache.loadTableDefine("ap_finapbill", null).getTableId();
            Map<Long, List<Long>> found = new LinkedHashMap<>();
            for (BFRow row : bfRows) {
                if (tableId.equals(row.getId().getTableId())) {
                    List<Long> bills = found.computeIfAbsent(row.getSId().getBillId(), k -> new ArrayList<>());
                    if (!bills.contains(row.getId().getBillId())) {
                        bills.add(row.getId().getBillId());
                    }
                }
            }
            return found;
        }

        /** The reimbursement account entry rows that apply-pay bills (er_applypaybill) were pushed from. */
        public Set<Long> getAccountEntryAssociateWithApplyPayBill() {
            Set<Long> entryIds = new HashSet<>();
            for (BFRow row : bfRows) {
                if (EntityMetadataCache.loadTableDefine("er_applypaybill", "applyentry").getTableId().equals(row.getId().getTableId())
                        || EntityMetadataCache.loadTableDefine("er_applypaybill", null).getTableId().equals(row.getId().getTableId())) {
                    entryIds.add(row.getSId().getEntryId());
                }
            }
            return entryIds;
        }
    }
}
