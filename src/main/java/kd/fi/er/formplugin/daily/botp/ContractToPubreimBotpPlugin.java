/*
 * Conversion plugin that, when contract bills become a reimbursement bill, attaches write-off rows
 * for prepayment entries that still have an open balance, and fills derived amounts on the target
 * expense rows. beforeBuildRowCondition runs first. It stores each selected contract's
 * counterparty, project number and framework flag in instance fields, finds the prepayment bills
 * already generated from those contracts, and caches their expense entries whose balance is above
 * zero. afterCreateLink relies on that state. It fills project numbers and tax splits, maps each
 * target row's link back to a source entry id, and works out which reimbursement bill each
 * prepayment entry belongs to. It then appends one writeoffmoney row per entry unless that bill
 * already has one. afterFieldMapping separately turns the bill into an asset reimbursement when
 * the isAssetBill option is true. Because the fields carry state between events, one instance must
 * see the events in that order within a single conversion.
 */
package kd.fi.er.formplugin.daily.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * The fields hold state gathered in beforeBuildRowCondition and read in afterCreateLink. When
 * several contracts are selected, billpayertype, unitId and frameworkcontract keep only the values
 * of the last contract loaded.
 */
public class ContractToPubreimBotpPlugin extends AbstractToReimburseBotpPlugin {
    /**
     * Type of the target bill's writeoffmoney entry. createWriteOffLoanRow instantiates its rows
     * from this type, so it must be set before that method is called.
     */
    protected EntryType preEntryType;
    /**
     * Prepayment expense entries whose orgiexpebalanceamount is above zero, collected across all
     * linked prepayment bills; each one may become one write-off row.
     */
    protected List<DynamicObject> prepayBillExpenses = new ArrayList<>();
    /**
     * Maps contract code to project bill number, filled only for contracts with exactly one
     * project entry; for other contracts a lookup yields null.
     */
    private Map<String, String> projectNos = new HashMap<>(5);
    /**
     * Counterparty type read from the contract's partbtype; in createPreQFilter it decides whether
     * payers are matched through masterid or by exact id.
     */
    private String billpayertype;
    /**
     * Counterparty object from the contract's partb; when it is null, createPreQFilter builds a
     * filter that matches nothing.
     */
    private DynamicObject unitId;
    /**
     * Withholding-tax bearer flag later copied onto the reimbursement bill. It defaults to true
     * and is overwritten by every loaded prepayment bill that has whtaxbear, so the last such bill
     * wins. On push, a selection whose bills have mixed values is rejected before this flag is
     * used.
     */
    private boolean whTaxBear = true;
    /**
     * Framework flag of the last loaded contract; it selects which target entry and which link
     * table afterCreateLink reads.
     */
    boolean frameworkcontract;
    static final String assetNumber = "09";
    static final String accountNumber = "10";

    private static final Log logger = LogFactory.getLog(ContractToPubreimBotpPlugin.class);

    /**
     * Runs before the source rows are fetched: it gathers contract data, finds the generated
     * prepayment bills and caches their open entries. Example: if the linked prepayment bills have
     * whtaxbear true and false, taxBearSet becomes {true, false} with size 2, so a push throws;
     * other conversion types continue.
     */
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Collects the primary keys of the selected rows; they are cast to Long below, so each key
        // must be a Long.
        List<Object> pkLists = selectedRows.stream().map((v) -> {
            return v.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        // Must run before createPreQFilter, because it sets the unitId and billpayertype fields
        // that the filter depends on.
        this.getProjectNo(pkLists);
        Set<Long> prepayBillIds = new HashSet<>();
        if (pkLists != null && pkLists.size() > 0) {
            Long[] pkArray = new Long[pkLists.size()];
            int index = 0;

            Object pk;
            for(Iterator<Object> pkIterator = pkLists.iterator(); pkIterator.hasNext(); ++index) {
                pk = pkIterator.next();
                pkArray[index] = (Long)pk;
            }

            // Looks up every target bill created from these contracts, grouped by target entity
            // number; only the groups that are prepayment bills are kept.
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findTargetBills("er_contractbill", pkArray);
            Iterator<Entry<String, HashSet<Long>>> entryIterator = sourceBillMap.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<String, HashSet<Long>> entry = entryIterator.next();
                if (ErEntityTypeUtils.isPrePayBill(entry.getKey())) {
                    Set<Long> ids = entry.getValue();
                    prepayBillIds.addAll(ids);
                }
            }
        }

        DynamicObject[] prepayBills = null;
        if (prepayBillIds != null && !prepayBillIds.isEmpty()) {
            // Loads only the fields used later: the balance for filtering, header and entry data
            // for the write-off row, and the withholding amounts for calWithholdingTax.
            String selectProperties = "id, billno, billstatus, applier, bizdate, description, billpayertype, billpayerid, expenseentryentity.entrycurrency, expenseentryentity.exchangerate, expenseentryentity.expenseamount, expenseentryentity.currexpenseamount, expenseentryentity.entrycostcompany, expenseentryentity.entrycostdept, expenseentryentity.happendate, expenseentryentity.expenseitem, expenseentryentity.expquotetype, expenseentryentity.expeapproveamount, expenseentryentity.expeapprovecurramount, expenseentryentity.orgiexpebalanceamount, expenseentryentity.expebalanceamount, expenseentryentity.entryprojectno, expenseentryentity.entrycontractno, whtaxbear, expenseentryentity.withholdingtaxrate, expenseentryentity.withholdingtaxamount, expenseentryentity.curwithholdingtaxamount, expenseentryentity.whtaxusedamount, expenseentryentity.curwhtaxusedamount";
            QFilter preQf = this.createPreQFilter(prepayBillIds);
            prepayBills = BusinessDataServiceHelper.load("er_prepaybill", selectProperties, new QFilter[]{preQf});
            if (prepayBills != null && prepayBills.length > 0) {
                DynamicObject[] applyBills = prepayBills;
                int applyBillCount = prepayBills.length;

                for(int i = 0; i < applyBillCount; ++i) {
                    DynamicObject applyBill = applyBills[i];
                    // Skipped when the metadata lacks the field, which leaves the previous value
                    // or the default true in place.
                    if (applyBill.containsProperty("whtaxbear")) {
                        this.whTaxBear = applyBill.getBoolean("whtaxbear");
                    }

                    DynamicObjectCollection applyBillExpenses = applyBill.getDynamicObjectCollection("expenseentryentity");
                    Iterator<DynamicObject> expenseIterator = applyBillExpenses.iterator();

                    while(expenseIterator.hasNext()) {
                        DynamicObject applyBillExpense = expenseIterator.next();
                        BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
                        // Only entries with a positive balance are cached. For example, a balance
                        // of 0.00 is dropped and a balance of 50.00 is kept.
                        if (balanceAmount.compareTo(BigDecimal.ZERO) > 0) {
                            this.prepayBillExpenses.add(applyBillExpense);
                        }
                    }
                }
            }
        }

        // The whtaxbear consistency check applies only to push; other conversion types skip it.
        if (this.getOpType() == ConvertOpType.Push) {
            if (prepayBills != null && prepayBills.length > 0) {
                Set<Boolean> taxBearSet = new HashSet<>(1);
                DynamicObject[] bills = prepayBills;
                int billCount = prepayBills.length;

                for(int i = 0; i < billCount; ++i) {
                    DynamicObject prepayBill = bills[i];
                    if (prepayBill.containsProperty("whtaxbear")) {
                        boolean taxBear = prepayBill.getBoolean("whtaxbear");
                        taxBearSet.add(taxBear);
                    }
                }

                // A set of booleans holds at most two values, so a size above one means both true
                // and false occur among the prepayment bills.
                if (taxBearSet.size() > 1) {
                    // The message has three placeholders, filled below with the source entity
                    // name, the prepayment entity name and the field's display name.
                    String msg = ResManager.loadKDString("所选%1$s关联的%2$s中存在“%3$s”不一致，不允许多选下推。", "EM-D-634132", "fi-er-formplugin", new Object[0]);
                    String entityLocaleName = this.getSrcMainType().getDisplayName().getLocaleValue();
                    DynamicObject prepayBill = prepayBills[0];
                    String prepayEntityLocaleName = prepayBill.getDataEntityType().getDisplayName().getLocaleValue();
                    // Falls back to the bare field key when the first bill has no such property.
                    String taxBearLocaleName = "whtaxbear";
                    if (prepayBill.containsProperty("whtaxbear")) {
                        taxBearLocaleName = prepayBill.getDynamicObjectType().getProperty("whtaxbear").getDisplayName().getLocaleValue();
                    }

                    throw new KDBizException(String.format(msg, entityLocaleName, prepayEntityLocaleName, taxBearLocaleName));
                }
            }

        }
    }

    /**
     * Builds the prepayment filter: status G, id among the tracked ids, and payer among the
     * contract counterparty's ids. With no counterparty it returns the always-false condition 1 <>
     * 1, so the load finds nothing and no write-off rows are built.
     */
    private QFilter createPreQFilter(Set<Long> prepayBillIds) {
        if (this.unitId == null) {
            return new QFilter("1", "<>", 1);
        } else {
            QFilter q = new QFilter("1", "=", 1);
            q.and("billstatus", "=", "G");
            q.and("id", "in", prepayBillIds);
            Set<Long> ids = new HashSet<>();
            // Supplier and customer payers are matched on every record that shares the
            // counterparty's masterid, so a prepayment paid to another record of the same master
            // still qualifies; other payer types match the exact id.
            if (StringUtils.equalsAny(this.billpayertype, new CharSequence[]{"bd_supplier", "bd_customer"})) {
                Long billpayerMasterid = (Long)this.unitId.get("masterid");
                // If masterid is null, ids stays empty and the in condition matches no bill.
                if (billpayerMasterid != null) {
                    // Only the key set of the cached map is used; null keys are dropped before the
                    // cast to Long.
                    ids = (Set)BusinessDataServiceHelper.loadFromCache(this.billpayertype, "id", new QFilter[]{new QFilter("masterid", "=", billpayerMasterid)}).keySet().stream().filter(Objects::nonNull).map((key) -> {
                        return (Long)key;
                    }).collect(Collectors.toSet());
                }
            } else {
                Long billpayerId = (Long)this.unitId.get("id");
                ids.add(billpayerId);
            }

            q.and("billpayerid", "in", ids);
            return q;
        }
    }

    /**
     * Loads the selected contracts and records their counterparty, framework flag and single
     * project number in instance fields. Each bill overwrites the previous values, so with several
     * contracts only the last one's counterparty and flag remain.
     */
    private void getProjectNo(List<Object> pkLists) {
        if (pkLists != null && !pkLists.isEmpty()) {
            DynamicObject[] bills = BusinessDataServiceHelper.load("er_contractbill", "id,contractcode,partb,projectentryentity.projectbillno,frameworkcontract", new QFilter[]{new QFilter("id", "in", pkLists)});
            if (bills != null && bills.length != 0) {
                DynamicObject[] contractBills = bills;
                int billCount = bills.length;

                for(int i = 0; i < billCount; ++i) {
                    DynamicObject bill = contractBills[i];
                    this.billpayertype = bill.getString("partbtype");
                    this.unitId = (DynamicObject)bill.get("partb");
                    DynamicObjectCollection pros = bill.getDynamicObjectCollection("projectentryentity");
                    // Example: contract C1 with one project entry P1 maps C1 to P1; with two
                    // project entries, C1 gets no mapping.
                    if (pros.size() == 1) {
                        this.projectNos.put(bill.getString("contractcode"), (String)((DynamicObject)pros.get(0)).get("projectbillno"));
                    }

                    this.frameworkcontract = bill.getBoolean("frameworkcontract");
                }

            }
        }
    }

    /**
     * After the target bills are linked, fills derived expense fields and appends write-off rows
     * for the cached prepayment entries. The source entry ids from each target row's link table
     * are mapped to the owning target bill. They are then matched to prepayment entries through
     * the tracking rows of those source entries.
     */
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        this.setExpenseProjectNos(e);
        this.setExpenseNotaxAmount(e);
        // Set before any write-off row is built, because createWriteOffLoanRow creates its rows
        // from this type.
        this.preEntryType = (EntryType)this.getTgtMainType().getAllEntities().get("writeoffmoney");
        List<Long> sourceIds = new ArrayList<>();
        Map<Long, DynamicObject> mapSourceIdToReimburseBills = new HashMap<>();
        // Framework contracts map to the expense entry and others to the contract entry; a
        // framework contract with no expense rows falls back to contractentry.
        String key = this.frameworkcontract ? "expenseentryentity" : "contractentry";
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey(key);
        if (this.frameworkcontract && (expenseRows == null || expenseRows.length == 0)) {
            expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("contractentry");
        }

        ExtendedDataEntity[] rows = expenseRows;
        int rowCount = expenseRows.length;

        for(int i = 0; i < rowCount; ++i) {
            ExtendedDataEntity expenseRow = rows[i];
            expenseRow.setValue("sourcesign", 1);
            DynamicObject bill = (DynamicObject)expenseRow.getDataEntity().getParent();
            String ispush = bill.getString("ispush");
            // ispush is read as a string, so only the exact text true counts as pushed.
            if ("true".equals(ispush)) {
                bill.set("detailtype", "biztype_contract");
            }

            DynamicObjectCollection linkRows;
            // Only a pushed framework contract reads the expense entry link table; every other
            // case reads contractentry_lk.
            if (this.frameworkcontract && "true".equals(ispush)) {
                linkRows = expenseRow.getDataEntity().getDynamicObjectCollection("expenseentryentity_lk");
                Iterator<DynamicObject> linkIterator = linkRows.iterator();

                while(linkIterator.hasNext()) {
                    DynamicObject linkRow = linkIterator.next();
                    Long sourceId = linkRow.getLong("expenseentryentity_lk_sid");
                    // Null or zero source ids are skipped. If two target rows link the same source
                    // id, the later bill replaces the earlier one in the map.
                    if (sourceId != null && sourceId != 0L) {
                        sourceIds.add(sourceId);
                        mapSourceIdToReimburseBills.put(sourceId, bill);
                    }
                }
            } else {
                linkRows = expenseRow.getDataEntity().getDynamicObjectCollection("contractentry_lk");
                Iterator<DynamicObject> linkIterator = linkRows.iterator();

                while(linkIterator.hasNext()) {
                    DynamicObject linkRow = linkIterator.next();
                    Long sourceId = linkRow.getLong("contractentry_lk_sid");
                    if (sourceId != null && sourceId != 0L) {
                        sourceIds.add(sourceId);
                        mapSourceIdToReimburseBills.put(sourceId, bill);
                    }
                }
            }
        }

        // Write-off rows are built only when beforeBuildRowCondition cached open prepayment
        // entries.
        if (this.prepayBillExpenses != null && !this.prepayBillExpenses.isEmpty()) {
            if (expenseRows != null) {
                if (expenseRows.length >= 1) {
                    Long[] sourceIdArray = new Long[sourceIds.size()];
                    sourceIds.toArray(sourceIdArray);
                    // The link rows hold the contract's expenseentryentity row ids, so the tracking
                    // lookup is keyed by those rows; it drives the mapping and the fallback bills below.
                    List<BFRow> sourceEntryRowList = BFTrackerServiceHelper.loadTargetRowIds("er_contractbill", "expenseentryentity", sourceIdArray);
                    // Table id of the prepayment expense entry, stored as the source table id on
                    // each write-off link row.
                    Long sourceTableId = EntityMetadataCache.loadTableDefine("er_prepaybill", "expenseentryentity").getTableId();
                    // Maps a prepayment entry id to the target bill that should write it off; the
                    // TreeMap keeps the ids in ascending order.
                    Map<Long, DynamicObject> reimburseBillEntryRows = new TreeMap<>();
                    // Holds, per target bill id, the head withholding-tax totals captured when the
                    // bill is matched; it is passed along to createWriteOffLoanRow.
                    Map<Long, Map<String, BigDecimal>> billRemainWhTax = new HashMap<>();
                    Iterator<BFRow> sourceRowIterator = sourceEntryRowList.iterator();

                    while(sourceRowIterator.hasNext()) {
                        BFRow sourceRow = sourceRowIterator.next();
                        // getSId is the contract-side entry id used to find the target bill, and
                        // getId is the prepayment entry that this bill should write off.
                        Long entryId = sourceRow.getSId().getEntryId();
                        DynamicObject reimburseBill = mapSourceIdToReimburseBills.get(entryId);
                        if (reimburseBill != null) {
                            Long sourceEntryId = sourceRow.getId().getEntryId();
                            reimburseBillEntryRows.put(sourceEntryId, reimburseBill);
                            // Withholding totals are recorded only when the cost company has a
                            // world config with withholding tax enabled; the field names come from
                            // the tax type the config chooses for this bill.
                            if (reimburseBill.containsProperty("costcompany")) {
                                Object costCompany = reimburseBill.get("costcompany");
                                Long costCompanyId = ErCommonUtils.getPk(costCompany);
                                if (ErWorldConfig.hasConfig(costCompanyId)) {
                                    WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                                    if (configBO.enableWithholdingTax()) {
                                        WhDetailType whTaxType = configBO.getCalWithholdingTaxType(reimburseBill);
                                        WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
                                        Map<String, BigDecimal> remainWhTax = new HashMap<>();
                                        if (reimburseBill.containsProperty(whTaxField.headTotalTaxAmount)) {
                                            remainWhTax.put(whTaxField.headTotalTaxAmount, reimburseBill.getBigDecimal(whTaxField.headTotalTaxAmount));
                                        }

                                        if (reimburseBill.containsProperty(whTaxField.headCurTotalTaxAmount)) {
                                            remainWhTax.put(whTaxField.headCurTotalTaxAmount, reimburseBill.getBigDecimal(whTaxField.headCurTotalTaxAmount));
                                        }

                                        // Keyed by the target bill's primary key; a later tracking
                                        // row for the same bill replaces the entry with the same
                                        // current totals.
                                        billRemainWhTax.put((Long)reimburseBill.getPkValue(), remainWhTax);
                                    }
                                }
                            }
                        }
                    }

                    // Prepay rows not linked directly fall back to the first linked bill, chosen by contract kind
                    DynamicObject frameworkFallbackBill = this.findFirstReimburseBill(sourceEntryRowList, reimburseBillEntryRows);
                    // Each fallback is the bill of the first tracking row, in list order, that
                    // appears in reimburseBillEntryRows, or null when none does.
                    DynamicObject nonFrameworkFallbackBill = this.findFirstReimburseBill(sourceEntryRowList, reimburseBillEntryRows);
                    // Collects the contract codes of prepayment entries with no directly linked
                    // bill, so their contracts load in one query rather than one query per entry.
                    Set<String> contractNosToQuery = new HashSet<>();
                    Iterator<DynamicObject> queryIterator = this.prepayBillExpenses.iterator();

                    while(queryIterator.hasNext()) {
                        DynamicObject applyBillExpense = queryIterator.next();
                        Long applyBillExpenseId = (Long)applyBillExpense.getPkValue();
                        if (reimburseBillEntryRows.get(applyBillExpenseId) == null) {
                            String contractNo = applyBillExpense.getString("entrycontractno");
                            // Entries without a contract number cannot use a fallback bill and are
                            // left out.
                            if (!StringUtils.isEmpty(contractNo)) {
                                contractNosToQuery.add(contractNo);
                            }
                        }
                    }

                    Map<String, DynamicObject> contractCache = new HashMap<>();
                    if (!contractNosToQuery.isEmpty()) {
                        // Only contractcode and frameworkcontract are read from these contracts;
                        // if a code repeats, the last contract loaded for that code wins.
                        DynamicObject[] contracts = BusinessDataServiceHelper.load("er_contractbill", "id,contractcode,expenseentryentity.expenseitem,frameworkcontract", new QFilter[]{new QFilter("contractcode", "in", contractNosToQuery)});
                        if (contracts != null) {
                            DynamicObject[] contractArray = contracts;
                            int contractCount = contracts.length;

                            for(int j = 0; j < contractCount; ++j) {
                                DynamicObject contract = contractArray[j];
                                contractCache.put(contract.getString("contractcode"), contract);
                            }
                        }
                    }

                    // Start time for the elapsed-seconds log written after the entry loop.
                    long starttime = System.currentTimeMillis();
                    Iterator<DynamicObject> expenseIterator = this.prepayBillExpenses.iterator();

                    // The nested loops make a single pass over the entries; once the iterator is
                    // exhausted, the elapsed time is logged and the method returns.
                    while(true) {
                        while(true) {
                            while(expenseIterator.hasNext()) {
                                DynamicObject applyBillExpense = expenseIterator.next();
                                Long applyBillExpenseId = (Long)applyBillExpense.getPkValue();
                                DynamicObject reimburseBill = reimburseBillEntryRows.get(applyBillExpenseId);
                                String entrycontractno = applyBillExpense.getString("entrycontractno");
                                // Example: entry E with contract code K has no direct link. If K
                                // is a framework contract, E goes to frameworkFallbackBill,
                                // otherwise to nonFrameworkFallbackBill. If K was not loaded, E
                                // gets no row.
                                if (reimburseBill == null && !StringUtils.isEmpty(entrycontractno)) {
                                    DynamicObject bill = contractCache.get(entrycontractno);
                                    if (bill != null) {
                                        if (bill.getBoolean("frameworkcontract")) {
                                            reimburseBill = frameworkFallbackBill;
                                        } else {
                                            reimburseBill = nonFrameworkFallbackBill;
                                        }
                                    }
                                }

                                if (reimburseBill != null) {
                                    BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
                                    // With a framework contract, entries without a positive
                                    // balance are skipped; otherwise the cache already holds only
                                    // entries whose balance is above zero.
                                    if ((balanceAmount == null || balanceAmount.compareTo(BigDecimal.ZERO) <= 0) && this.frameworkcontract) {
                                        continue;
                                    }

                                    DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffmoney");
                                    boolean isExist = false;
                                    Iterator<DynamicObject> offRowIterator = offRows.iterator();

                                    // Scans the existing write-off rows by sourceentryid, so each
                                    // prepayment entry is written off at most once per bill even
                                    // when direct and fallback matching both pick it.
                                    while(offRowIterator.hasNext()) {
                                        DynamicObject row = offRowIterator.next();
                                        Long sourceentryid = row.getLong("sourceentryid");
                                        Long applyBillExpensePk = (Long)applyBillExpense.getPkValue();
                                        if (sourceentryid != null && applyBillExpensePk != null && sourceentryid.compareTo(applyBillExpensePk) == 0) {
                                            isExist = true;
                                            break;
                                        }
                                    }

                                    if (!isExist) {
                                        DynamicObject offRow = this.createWriteOffLoanRow(reimburseBill, applyBillExpense, sourceTableId, billRemainWhTax);
                                        // seq continues from the current row count; for example,
                                        // two existing rows give the new row seq 3.
                                        offRow.set("seq", offRows.size() + 1);
                                        offRows.add(offRow);
                                    }
                                }
                            }

                            logger.info("----对公报销带出关联合同预付遍历预付分录过程花费时间----" + (System.currentTimeMillis() - starttime) / 1000L);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * When the conversion option isAssetBill is present and equals true, and the target is
     * er_publicreimbursebill, this sets the reimbursement type to asset. It also sets the asset
     * business item if one is found, and an asset organization derived from the cost company.
     */
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        if (this.getOption().containsVariable("isAssetBill")) {
            String targetEntityNumber = this.getTgtMainType().getName();
            ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
            ExtendedDataEntity[] entities = billDataEntitys;
            int entityCount = billDataEntitys.length;

            for(int i = 0; i < entityCount; ++i) {
                ExtendedDataEntity billDataEntity = entities[i];
                DynamicObject targetBill = billDataEntity.getDataEntity();
                String paramValue = this.getOption().getVariableValue("isAssetBill");
                if ("er_publicreimbursebill".equals(targetEntityNumber) && "true".equals(paramValue)) {
                    targetBill.set("reimbursetype", "asset");
                    DynamicObject bizitem = FeeStandardHelper.queryBizItem("asset");
                    if (bizitem != null) {
                        targetBill.set("bizitem", bizitem);
                    }

                    DynamicObject costcompany = targetBill.getDynamicObject("costcompany");
                    if (costcompany != null) {
                        DynamicObject assetcompany = null;
                        // If the cost company itself has the checked org function, it is used
                        // directly as the asset organization.
                        boolean isAssetItself = OrgUnitServiceHelper.checkOrgFunction(ErCommonUtils.getPk(costcompany), "09");
                        if (isAssetItself) {
                            assetcompany = costcompany;
                        } else {
                            List<Long> assetOrg = OrgUnitServiceHelper.getAllToOrg("10", "09", ErCommonUtils.getPk(costcompany), true);
                            // Otherwise the related organizations are queried, and one is used
                            // only if exactly one comes back; zero or several leave assetcompany
                            // null, and null is still written to assetorg.
                            if (assetOrg != null && assetOrg.size() == 1) {
                                assetcompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("id", "=", assetOrg.get(0))});
                            }
                        }

                        targetBill.set("assetorg", assetcompany);
                    }
                }
            }

        }
    }

    /**
     * Splits each target expense row's approved amount, which includes tax, into a net amount and
     * tax using the row's percentage tax rate. Example: approved 113.00 at rate 13 gives a rate of
     * 0.1300, tax 113 × 0.13 / 1.13 = 13.00, and a net amount of 100.00 at precision 2.
     */
    protected void setExpenseNotaxAmount(AfterCreateLinkEventArgs e) {
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        ExtendedDataEntity[] rows = expenseRows;
        int rowCount = expenseRows.length;

        for(int i = 0; i < rowCount; ++i) {
            ExtendedDataEntity row = rows[i];
            DynamicObject expense = row.getDataEntity();
            BigDecimal approveAmt = expense.getBigDecimal("expeapproveamount");
            BigDecimal rate = expense.getBigDecimal("taxrate");
            DynamicObject entrycurrency = expense.getDynamicObject("entrycurrency");
            // Precision falls back to 2 when the row has no currency.
            int precision = entrycurrency == null ? 2 : entrycurrency.getInt("amtprecision");
            if (rate == null) {
                rate = BigDecimal.ZERO;
            }

            // The percentage becomes a fraction rounded half-even to four places. A null rate is
            // treated as zero, which gives zero tax and a net amount equal to the approved amount.
            rate = rate.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);
            // Tax is rounded half-even to the currency precision and the net amount comes from
            // subtraction, so net plus tax always equals the approved amount exactly.
            BigDecimal tax = approveAmt.multiply(rate).divide(BigDecimal.ONE.add(rate), precision, RoundingMode.HALF_EVEN);
            BigDecimal noTaxAmt = approveAmt.subtract(tax);
            expense.set("orientryamount", noTaxAmt);
            expense.set("taxamount", tax);
            expense.set("approvetax", tax);
            AmountFunction priceFormulaFunction = ErStdConfig.getApproveTaxFormulaFunction();
            BigDecimal approveAmount = expense.getBigDecimal("expeapproveamount");
            // Price comes from the configured formula, given the approved amount, zero and the tax
            // just computed.
            BigDecimal price = (BigDecimal)priceFormulaFunction.cal(approveAmount, BigDecimal.ZERO, tax);
            expense.set("price", price);
            String expquotetype = expense.getString("expquotetype");
            BigDecimal exchangerate = expense.getBigDecimal("exchangerate");
            // Converts the price to local currency using the row's exchange rate, precision and
            // quote type.
            BigDecimal curprice = AmountUtils.getCurrencyAmount(price, exchangerate, precision, expquotetype);
            expense.set("curprice", curprice);
        }

    }

    /**
     * Overwrites each target expense row's project number from projectNos, keyed by its contract
     * number; rows whose contract had no single project get null.
     */
    protected void setExpenseProjectNos(AfterCreateLinkEventArgs e) {
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        ExtendedDataEntity[] rows = expenseRows;
        int rowCount = expenseRows.length;

        for(int i = 0; i < rowCount; ++i) {
            ExtendedDataEntity row = rows[i];
            DynamicObject expense = row.getDataEntity();
            expense.set("entryprojectno", this.projectNos.get(expense.getString("entrycontractno")));
        }

    }

    /**
     * Builds one write-off row from a prepayment expense entry, copying header data from its
     * parent prepayment bill and the entry's balances as both loan and write-off amounts. It then
     * adds one link row pointing at the prepayment entry. The caller assigns seq and adds the row
     * to the bill. applyExpense must come from the load in beforeBuildRowCondition so that its
     * parent and fields are present.
     */
    protected DynamicObject createWriteOffLoanRow(DynamicObject reimburseBill, DynamicObject applyExpense, Long sTableId, Map<Long, Map<String, BigDecimal>> billRemainWhTax) {
        DynamicObject prepayBill = (DynamicObject)applyExpense.getParent();
        DynamicObject offRow = new DynamicObject(this.preEntryType);
        String prepaybillno = prepayBill.getString("billno");
        // The prepayment bill must have an applier; the applier's name is copied as the loan
        // person.
        String prepayperson = prepayBill.getDynamicObject("applier").getString("name");
        Date prepaybilldate = prepayBill.getDate("bizdate");
        String prepaydescription = prepayBill.getString("description");
        DynamicObject prepaycurrency = applyExpense.getDynamicObject("entrycurrency");
        BigDecimal prepayexchangerate = applyExpense.getBigDecimal("exchangerate");
        BigDecimal orgiexpebalanceamount = applyExpense.getBigDecimal("orgiexpebalanceamount");
        BigDecimal expebalanceamount = applyExpense.getBigDecimal("expebalanceamount");
        String expquotetype = applyExpense.getString("expquotetype");
        Object expCostCompany = applyExpense.get("entrycostcompany");
        offRow.set("loanbillnov1", prepaybillno);
        offRow.set("loanperson", prepayperson);
        offRow.set("loanapplydatev1", prepaybilldate);
        offRow.set("loandescriptionv1", prepaydescription);
        offRow.set("loancurrency", prepaycurrency);
        offRow.set("loanexchangerate", prepayexchangerate);
        // The original-currency balance fills both the loan amount and the amount to write off,
        // and the local-currency balance fills their current-currency counterparts, so by default
        // the whole open balance is written off.
        offRow.set("loanamount", orgiexpebalanceamount);
        offRow.set("currloanamount", expebalanceamount);
        offRow.set("accloanamount", orgiexpebalanceamount);
        offRow.set("curraccloanamount", expebalanceamount);
        offRow.set("sourcebillid", prepayBill.getPkValue());
        offRow.set("srcofsrcentryid", applyExpense.getPkValue());
        offRow.set("sourceentrycostdept", applyExpense.get("entrycostdept"));
        offRow.set("sourceexpenseitem", applyExpense.get("expenseitem"));
        offRow.set("writeoffquotetype", expquotetype);
        offRow.set("srcbilltype", "er_prepaybill");
        offRow.set("sourceentrycostcompany", expCostCompany);
        // sourceentryid is the field afterCreateLink checks so that the same entry is not added
        // twice.
        offRow.set("sourceentryid", applyExpense.getPkValue());
        offRow.set("srcentrywltype", prepayBill.get("billpayertype"));
        offRow.set("srcentrywlunit", prepayBill.get("billpayerid"));
        offRow.set("loanprojectno", applyExpense.get("entryprojectno"));
        offRow.set("loancontractno", applyExpense.get("entrycontractno"));
        this.calWithholdingTax(reimburseBill, offRow, applyExpense, billRemainWhTax);
        // The link row ties the write-off row to the prepayment entry by table id, bill id and
        // entry id; the write-off row is new, so this link row gets seq 1.
        DynamicObjectCollection offLinkRows = offRow.getDynamicObjectCollection("writeoffmoney_lk");
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set("writeoffmoney_lk_stableid", sTableId);
        offLinkRow.set("writeoffmoney_lk_sbillid", prepayBill.getPkValue());
        offLinkRow.set("writeoffmoney_lk_sid", applyExpense.getPkValue());
        offLinkRows.add(offLinkRow);
        return offRow;
    }

    /**
     * Fills the write-off row's remaining withholding tax only when the target bill has a cost
     * company, all the needed fields exist on both the entry and the row, and the cost company's
     * world config enables withholding tax; in that case whTaxBear is also copied onto the bill.
     * Example: withholding of 30.00 with 10.00 already used gives a balance of 20.00.
     */
    private void calWithholdingTax(DynamicObject reimburseBill, DynamicObject offRow, DynamicObject applyExpense, Map<Long, Map<String, BigDecimal>> billRemainWhTax) {
        if (reimburseBill.containsProperty("costcompany")) {
            if (ErCommonUtils.hasProperties(applyExpense, new String[]{"withholdingtaxamount", "curwithholdingtaxamount", "whtaxusedamount", "curwhtaxusedamount"}) && ErCommonUtils.hasProperties(offRow, new String[]{"balancewhtaxamount", "curbalancewhtaxamount", "accwhtaxamount", "curaccwhtaxamount"})) {
                DynamicObject costCompany = reimburseBill.getDynamicObject("costcompany");
                Long costCompanyId = ErCommonUtils.getPk(costCompany);
                if (ErWorldConfig.hasConfig(costCompanyId)) {
                    WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                    if (configBO.enableWithholdingTax()) {
                        if (reimburseBill.containsProperty("whtaxbear")) {
                            reimburseBill.set("whtaxbear", this.whTaxBear);
                        }

                        BigDecimal balanceTax = applyExpense.getBigDecimal("withholdingtaxamount").subtract(applyExpense.getBigDecimal("whtaxusedamount"));
                        BigDecimal curBalanceTax = applyExpense.getBigDecimal("curwithholdingtaxamount").subtract(applyExpense.getBigDecimal("curwhtaxusedamount"));
                        offRow.set("balancewhtaxamount", balanceTax);
                        offRow.set("curbalancewhtaxamount", curBalanceTax);
                    }
                }
            }

        }
    }

    /**
     * Walks the tracking rows in order and returns the bill mapped to the first row whose target
     * entry id is in entryRows; returns null for a null or empty list, or when no row matches.
     */
    protected DynamicObject findFirstReimburseBill(List<BFRow> rowList, Map<Long, DynamicObject> entryRows) {
        if (rowList != null && !rowList.isEmpty()) {
            Iterator<BFRow> rowIterator = rowList.iterator();

            DynamicObject bill;
            do {
                if (!rowIterator.hasNext()) {
                    return null;
                }

                BFRow row = rowIterator.next();
                bill = entryRows.get(row.getId().getEntryId());
            } while(bill == null);

            return bill;
        } else {
            return null;
        }
    }
}
