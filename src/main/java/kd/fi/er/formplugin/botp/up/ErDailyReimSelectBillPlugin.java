/*
 * Builds a selection dialog that lists open entry rows from audited daily loan bills and trip
 * request bills. It then hands the rows the user picks back to the parent page, grouped by source
 * form. On new data, the entity names in the filterentity custom parameter are queried one by one
 * through queryEntitydata and unioned. getBillList drops rows already chosen on the parent or with
 * no balance, merges duplicate rows of one entry, and the result fills the entryentity grid. On
 * OK, validateWriteoffLoanPaybill must pass before getAllSelectRows packs the selection for
 * returnDataToParent. Every step reads its inputs from the dialog's custom parameters.
 */
package kd.fi.er.formplugin.botp.up;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.WriteoffPaybillCheckUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常费用报销单-附加核销单据选择界面
 */
public class ErDailyReimSelectBillPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String ENTRY_NAME = "entryentity";
    /**
     * Used as the prefix of the query keys, with ".one" for the loan query and ".two" for the trip
     * query.
     */
    private static final String algoKey = ErDailyReimSelectBillPlugin.class.getName();

    /**
     * Copies writeofftype into the head, then fills the grid; each map key is a query column alias
     * such as billid, billno or reimburser, and it is written to the entry field of the same name.
     */
    @Override
    @SdkDeprecated
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        model.setValue("writeofftype",this.getView().getFormShowParameter().getCustomParam("writeofftype"));
        List<Map<String, Object>> bills = getBillList();
        if(null == bills || bills.isEmpty()){
            return;
        }
        // Each returned row index is also used as a position in bills, so grid row i receives the
        // i-th map.
        int[] rowIndexs = model.batchCreateNewEntryRow(ENTRY_NAME, bills.size());
        for (int rowIndex : rowIndexs) {
            Map<String, Object> row = bills.get(rowIndex);
            for (Map.Entry<String, Object> entry: row.entrySet()) {
                model.setValue(entry.getKey(), entry.getValue(), rowIndex);
            }
        }
    }

    /**
     * The returned order follows the iteration of a HashMap keyed by bill and entry, not the order
     * of the query.
     */
    private List<Map<String, Object>> getBillList(){
        List<Map<String, Object>> result = new ArrayList<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The names of the source forms to query; only er_dailyloanbill and er_tripreqbill produce
        // data in queryEntitydata.
        List<String> entityList = (List<String>)formShowParameter.getCustomParam("filterentity");
        // The try block closes the unioned DataSet once it has been read; it is null when no
        // entity names were given.
        try(DataSet resultDataSet = getUpEntityData(entityList)){
            if(resultDataSet !=null){
                // Maps a bill id, as a string, to the entry ids of that bill the parent already
                // holds; those rows are skipped so the same entry is not offered twice.
                Map<String,List<Long>> filterBillMap = (Map<String, List<Long>>)formShowParameter.getCustomParam("filterbill");
                Field[] fields = resultDataSet.getRowMeta().getFields();
                Iterator<Row> iterator = resultDataSet.iterator();
                // 按单据id+分录id合并，同一分录的多个报销人以逗号拼接
                Map<String,List<Map<String,Object>>> showDataMap = new HashMap<>();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // The bill id is read as a string here because the map's keys are strings.
                    List<Long> selectEntryids = filterBillMap.get(row.getString("billid")) ;
                    if(selectEntryids != null && selectEntryids.size()>0 && selectEntryids.contains(row.getLong("entryid"))) {
                        continue;
                    }
                    // Rows whose remaining original-currency balance is null or zero cannot be
                    // written off, so they are skipped.
                    if(null == row.getBigDecimal("orgibalanceamount") || row.getBigDecimal("orgibalanceamount").compareTo(BigDecimal.ZERO) == 0){
                        continue;
                    }
                    // Only the initial capacity of the per-row map; each map holds one value per
                    // query column.
                    int mapSize = 10;
                    Map<String, Object> rowValue = new HashMap<>(mapSize);
                    for (Field field : fields) {
                        String name = field.getName();
                        rowValue.put(name, row.get(name));
                    }
                    String billid = row.get("billid").toString();
                    String entryid = row.get("entryid").toString();
                    // Bill id and entry id are concatenated with no separator, e.g. bill 12 and
                    // entry 345 give the key "12345".
                    String key = billid+entryid;
                    // A repeated key means the same entry came back once per reimburser or
                    // traveler. Only the reimburser text of the first stored row is updated; its
                    // other columns are kept.
                    if (showDataMap.get(key) != null) {
                        List<Map<String, Object>> record = showDataMap.get(key);
                        Map<String, Object> item = record.get(0);
                        String pre = Objects.toString(item.get("reimburser"), "");
                        String currentReimburser = Objects.toString(rowValue.get("reimburser"), "");
                        // The set removes repeated names, e.g. "Li", then "Wang", then "Li" again
                        // gives two names, but the order of the joined text is not fixed.
                        Set<String> names = new HashSet<>();
                        if (!pre.isEmpty()) {
                            names.addAll(Arrays.asList(pre.split(",")));
                        }
                        if (!currentReimburser.isEmpty()) {
                            names.add(currentReimburser);
                        }
                        String combined = String.join(",", names);
                        item.put("reimburser", combined);
                    } else {
                        List<Map<String, Object>> list = new ArrayList<>();
                        list.add(rowValue);
                        showDataMap.put(key, list);
                    }
                }
                // Each list holds exactly one map, because later rows with the same key are merged
                // into the first instead of being added.
                for (Map.Entry<String, List<Map<String, Object>>> entry : showDataMap.entrySet()) {
                    List<Map<String, Object>> showList = entry.getValue();
                    if (showList != null && !showList.isEmpty()) {
                        result.addAll(showList);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unions the per-form queries in list order and returns null for an empty list. The union
     * needs both queries to select the same aliases in the same order, which they do.
     */
    private DataSet getUpEntityData(List<String> entityList){
        DataSet result = null;
        for(String entityName: entityList){
            if(result == null){
                result = queryEntitydata(entityName);
            }else{

                result = result.union(queryEntitydata(entityName));
            }
        }
        return result;
    }

    /**
     * Builds one filter shared by all forms (loan draw range plus currency), then adds
     * form-specific status and balance conditions. Any other entity name returns null.
     */
    protected DataSet queryEntitydata(String entityName){
        DataSet result = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object company = formShowParameter.getCustomParam("company");
        Object costCompany = formShowParameter.getCustomParam("costcompany");
        Object currency = formShowParameter.getCustomParam("currency");
        Object applier = formShowParameter.getCustomParam("applier");
        Object org = formShowParameter.getCustomParam("org");
        QFilter companyFilter=getParamFilter(applier, company, costCompany, org);
        // 币别必须是一致的。
        if (currency != null){
            // The currency restriction is added only when the caller passed a currency, so without
            // it bills of every currency match.
            companyFilter.and("currency", "=", currency);
        }
        // Only audited bills (status G) with a nonzero remaining original-currency expense balance
        // are loaded.
        if(entityName.equalsIgnoreCase("er_dailyloanbill")){
            List<QFilter> filters = new ArrayList<>(Arrays.asList(
                    new QFilter("billstatus", "=", "G"),
                    new QFilter("expenseentryentity.orgiexpebalanceamount", "<>", 0)
            ));
            filters.add(companyFilter);
            String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
            // When this configuration value is "2", the parent is a public reimbursement bill and
            // its detail type is biztype_project, loan entries are kept only if their apply
            // project number appears among the parent's expense entries.
            if ("2".equals(applyprojectbillRelated)) {
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    IDataModel pModel = parentView.getModel();
                    if (pModel != null && ErEntityTypeUtils.isPublicReimburseBill(parentView.getEntityId())) {
                        // 按父页面报销明细的项目编码过滤借款分录
                        String detailtype = (String) pModel.getValue("detailtype");
                        if ("biztype_project".equals(detailtype)) {
                            DynamicObjectCollection expenseEntrys = pModel.getEntryEntity("expenseentryentity");
                            // The set removes repeated project numbers; when the parent has no
                            // expense rows, the in-condition gets an empty set.
                            Set<String> projectNoList = expenseEntrys.stream().map(exp -> exp.getString("entryprojectno")).collect(Collectors.toSet());
                            filters.add(new QFilter("expenseentryentity.applyprojectno", "in", projectNoList));
                        }
                    }
                }
            }
            // The constant columns entrykey and formtype tell getAllSelectRows and
            // validateWriteoffLoanPaybill which entry and form each grid row came from.
            result = QueryServiceHelper.queryDataSet(algoKey + ".one", "er_dailyloanbill",
                    "id as billid, billno, description as reason, currency.id as currency, expenseentryentity.id as entryid, 'expenseentryentity' as entrykey," +
                            "expenseentryentity.entrycostdept as costdept,expenseentryentity.entrycostcompany as costcompany, expenseentryentity.expenseitem as expitem, " +
                            "expenseentryentity.entrycurrency as oricurrency, expenseentryentity.exchangerate as exchangerate," +
                            "expenseentryentity.orgiexpebalanceamount as orgibalanceamount, expenseentryentity.expebalanceamount as balanceamount , 'er_dailyloanbill' as formtype," +
                            "expenseentryentity.reimburser.name as reimburser"
                ,filters.toArray(new QFilter[0]), null);

        }else if(entityName.equalsIgnoreCase("er_tripreqbill")){

            List<QFilter> filters = new ArrayList<>(Arrays.asList(
                    new QFilter("billstatus", "=", "G"),
                    new QFilter("tripentry.oriaccbalanceamount", "<>", 0)
            ));
            filters.add(companyFilter);
            // Travelers is multi-valued, so a trip entry with several travelers yields one row per
            // traveler; getBillList merges these by bill and entry.
            result = QueryServiceHelper.queryDataSet(algoKey + ".two", "er_tripreqbill",
                    "id as billid, billno, description as reason, currency.id as currency, tripentry.id as entryid, 'tripentry' as entrykey," +
                            "tripentry.entrycostdept as costdept,tripentry.entrycostcompany as costcompany,tripentry.tripexpenseitem as expitem, " +
                            "tripentry.tripcurrency as oricurrency, tripentry.tripexchangerate as exchangerate," +
                            "tripentry.oriaccbalanceamount as orgibalanceamount, tripentry.accbalanceamount as balanceamount, 'er_tripreqbill' as formtype," +
                            "tripentry.travelers.fbasedataid.name as reimburser"
                    , filters.toArray(new QFilter[0]), null);

        }


        return result;
    }


    /**
     * Turns an Integer company id into a Long before looking up the loan draw range. Range "0"
     * filters by company and any other value by cost company, with no applier condition.
     */
    private QFilter getParamFilter(Object companyID, Object costCompany) {
        Long comId;
        if (companyID instanceof Integer) {
            comId = ((Integer) companyID).longValue();
        } else {
            comId = (Long) companyID;
        }
        String range = SystemParamterUtil.getLoanDrawRange(comId);
        if (range.equals("0")) {
            return new QFilter("company", "=", comId);
        } else {
            return new QFilter("costcompany", "=", costCompany);
        }
    }

    /**
     * 按借款领用范围生成过滤条件：
     * 范围为0按公司、为1按费用承担公司，并要求申请人或项目负责人为参数中的申请人；
     * 其他范围按组织过滤。
     */
    private QFilter getParamFilter(Object applierId, Object companyID, Object costCompany, Object orgID) {
        // The company id may arrive as Integer or Long and is made a Long before the range lookup.
        // The applier matches either as the bill's applier or as one of its project owners.
        Long comId;
        if (companyID instanceof Integer) {
            comId = ((Integer) companyID).longValue();
        } else {
            comId = (Long) companyID;
        }
        String range = SystemParamterUtil.getLoanDrawRange(comId);
        if (range.equals("0")) {
            return new QFilter("company", "=", comId).and(
                    new QFilter("applier", "=", applierId)
                    .or(new QFilter("projectower.FBASEDATAID_id", "in", applierId)));
        } else if (range.equals("1")) {
            return new QFilter("costcompany", "=", costCompany).and(
                    new QFilter("applier", "=", applierId)
                            .or(new QFilter("projectower.FBASEDATAID_id", "in", applierId)));
        } else {
            return new QFilter("org", "=", orgID);
        }
    }

    /**
     * Matches bills whose multi-valued project owner list contains the applier passed to the
     * dialog.
     */
    private QFilter getProjectOwerFilter(FormShowParameter formShowParameter) {
        return new QFilter("projectower.FBASEDATAID_id", "in", formShowParameter.getCustomParam("applier"));
    }

    /**
     * 出差借款单筛选条件：申请人或项目负责人为参数中的申请人，单据状态为G
     */
    protected QFilter[] getTripLoanFilters(FormShowParameter formShowParameter, Object company) {
        // The applier and project-owner conditions are joined with or into one element; the query
        // combines the array's elements with and.
        return new QFilter[] { new QFilter("applier", "=", formShowParameter.getCustomParam("applier")).or(
                getProjectOwerFilter(formShowParameter)), new QFilter("billstatus", "=", "G")};
    }

    /**
     * 日常借款单筛选条件：申请人或项目负责人为参数中的申请人，单据状态为G，相关业务=参数，剩余可核销金额不为0
     */
    protected QFilter[] getDailyLoanFilters(FormShowParameter formShowParameter, Object company) {
        return new QFilter[] { new QFilter("applier", "=", formShowParameter.getCustomParam("applier")).or(
                getProjectOwerFilter(formShowParameter)), new QFilter("billstatus", "=", "G"),
                new QFilter("relatedbiz", "=", formShowParameter.getCustomParam("relatedbiz")),
                new QFilter("expenseentryentity.orgiexpebalanceamount", "<>", 0)};
    }

    /**
     * Both buttons must be registered here for click to receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch(key) {
            case BTN_OK:
                EntryGrid entryGrid = this.getView().getControl(ENTRY_NAME);
                int[] rowIndexs = entryGrid.getSelectRows();
                // With nothing selected, OK closes the dialog without returning data.
                if (rowIndexs != null && rowIndexs.length > 0) {
                    // On a failed check the method returns before close, so the dialog stays open
                    // and the user can change the selection.
                    if (!validateWriteoffLoanPaybill(rowIndexs)) {
                        return;
                    }
                    this.getView().returnDataToParent(getAllSelectRows(rowIndexs));
                }
                this.getView().close();
                break;
            case BTN_CANCEL:
                this.getView().close();
                break;
        }

    }

    /**
     * 公共报销单冲销借款单前校验（启用下推财务应付单时）：
     * 1. 核心信息模式下，与父页面已有 writeoffmoney 分录的单号冲突校验
     * 2. 逐张日常借款单校验
     *
     * @param rowIndexs 选中的行索引
     * @return 校验通过返回 true
     */
    private boolean validateWriteoffLoanPaybill(int[] rowIndexs) {
        // The parent is fetched by its page id without plugins; the checks apply only when it is a
        // public reimbursement bill.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null || !ErEntityTypeUtils.isPublicReimburseBill(parentView.getEntityId())) {
            return true;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object companyObj = formShowParameter.getCustomParam("company");
        // Any type other than Integer or Long leaves the id null, and the checks are then skipped.
        Long companyId = null;
        if (companyObj instanceof Integer) {
            companyId = ((Integer) companyObj).longValue();
        } else if (companyObj instanceof Long) {
            companyId = (Long) companyObj;
        }
        if (companyId == null || companyId == 0L) {
            return true;
        }
        if (!SystemParamterUtil.isEnablePushFinapbill(companyId)) {
            return true;
        }
        String apMode = ErStdConfig.get("PubReimburseToFinApMode");
        // A blank setting counts as core-info mode, the same as "1".
        boolean coreInfoMode = StringUtils.isBlank(apMode) || "1".equals(apMode);
        IDataModel model = getModel();
        if (coreInfoMode) {
            IDataModel pModel = parentView.getModel();
            DynamicObjectCollection existingEntries = pModel.getEntryEntity("writeoffmoney");
            IDataModel billNoModel = this.getModel();

            // Several selected entries of one bill give a single bill number in the set.
            Set<String> newBillNos = new HashSet<>();
            for (int i : rowIndexs) {
                String billNo = (String) billNoModel.getValue("billno", i);
                if (billNo != null && !billNo.isEmpty()) {
                    newBillNos.add(billNo);
                }
            }
            String conflictMsg = WriteoffPaybillCheckUtil.validateSingleBillNoConflict(existingEntries, newBillNos);
            if (conflictMsg != null) {
                this.getView().showTipNotification(conflictMsg);
                return false;
            }
        }
        // Only daily loan rows are checked, and each bill only once even when several of its
        // entries are selected; the first error message stops the loop.
        Set<Long> handledIds = new HashSet<>();
        for (int i : rowIndexs) {
            String formType = (String) model.getValue("formtype", i);
            if ("er_dailyloanbill".equals(formType)) {
                Object billIdObj = model.getValue("billid", i);
                // The grid value may come back as Integer or Long, so both are turned into a Long.
                Long billId = (billIdObj instanceof Integer) ? Long.valueOf(((Integer) billIdObj).longValue()) : (Long) billIdObj;
                if (billId == null || billId == 0L) {
                    continue;
                }
                if (handledIds.add(billId)) {
                    String billNo = (String) model.getValue("billno", i);
                    String errMsg = WriteoffPaybillCheckUtil.validateSingleBill("er_dailyloanbill", billId, billNo, coreInfoMode);
                    if (errMsg != null) {
                        this.getView().showTipNotification(errMsg);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Groups the selected rows by source form; each row carries bill id, bill number, entry key
     * and entry id for the parent.
     */
    private Map<String, ListSelectedRowCollection> getAllSelectRows(int[] rowIndexs){
        IDataModel model = this.getModel();
        Map<String,ListSelectedRowCollection> returnData = new HashMap<>();
        int index = 0;
        for(int i : rowIndexs) {
            String formType = (String) model.getValue("formtype", i);
            ListSelectedRowCollection listSelectedRowCollection = returnData.get(formType);
            if(listSelectedRowCollection == null){
                listSelectedRowCollection = new ListSelectedRowCollection();
                returnData.put(formType,listSelectedRowCollection);
            }
            ListSelectedRow listSelectedRow = new ListSelectedRow(model.getValue("billid", i), Boolean.TRUE);
            listSelectedRow.setBillNo((String) model.getValue("billno", i));
            listSelectedRow.setEntryEntityKey((String) model.getValue("entrykey", i));
            // 获取单据分录id
            listSelectedRow.setEntryPrimaryKeyValue(model.getValue("entryid", i));
            listSelectedRow.setPageIndex(0);
            // Row keys run across all groups in selection order, e.g. loan, trip, loan gives the
            // loan group keys 0 and 2 and the trip group key 1.
            listSelectedRow.setRowKey(index++);
            listSelectedRow.setFormID(formType);
            listSelectedRowCollection.add(listSelectedRow);
        }
        return returnData;
    }

}
