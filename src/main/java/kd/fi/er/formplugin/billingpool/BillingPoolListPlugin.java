/*
 * Drives a tree-and-list view of billing pool records. On creation it fills the left tree with
 * enabled billing pool types, and setFilter then limits every list query to the type ids under the
 * selected tree node, which findDescendantIds collects. Toolbar clicks either open new billing
 * pool forms, choosing the bill type whose number ends with the action's suffix, or check the
 * selected rows and push them into daily reimbursement bills. Hyperlink clicks open the pool
 * itself, related pools, vouchers, linked downstream bills or the related application. The add
 * buttons and the filter both read the tree model's current node, which initTree selects.
 */
package kd.fi.er.formplugin.billingpool;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.task.AutoPushBillingPoolReimburseTask;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class BillingPoolListPlugin extends StandardTreeListPlugin implements TreeNodeClickListener, IBillingPoolPlugin {

    /**
     * Key of the panel holding the tree's own buttons; initTreeToolbar hides it.
     */
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";
    private static final String UNAUDIT = "tblunaudit";// 反审核
    private static final String ADDGENERIC = "addgeneric";
    /**
     * Form id used to open a single billing pool, both for new entries from the transport, other
     * and generic buttons and for the billno and related-pool hyperlinks.
     */
    private static final String LAYOUT_BILLING_POOL="er_common_billingpool";
    private static final String DB_BILLTYPE = "bos_billtype";
    private static final String DB_BILLINGPOOL_TYPE = "er_bd_billingpool_type";

    /**
     * Compare-operator text matched against QFilter.getCP() in setFilter to detect a not-null
     * condition on the invoice fields.
     */
    private static final String NOT_NULL = "is not null";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Builds the type tree once the list data exists; this also selects the first invoice-type
     * node so the filter and add buttons have a current node.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initTree();
    }

    /**
     * Vetoes toolbar clicks before they run. Unaudit allows only one selected row and passes the
     * event to unAudit so that call can cancel too. The generic add needs a real type node, not
     * the root, to be selected.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case UNAUDIT:
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // With more than one row the click is cancelled, and the size test below then
                // fails, so unAudit never runs for a batch selection.
                if (!CollectionUtils.isEmpty(selectedRows) && selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂不支持批量反审核。", "BillPoolListPlugin_0", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                if (!CollectionUtils.isEmpty(selectedRows) && selectedRows.size() == 1) {
                    Object pk = selectedRows.get(0).getPrimaryKeyValue();
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "er_billingpool");
                    unAudit(bill, this.getView(), evt);
                }
                break;
            case ADDGENERIC:
                // A blank or root id means no billing pool type was picked, so itemClick would
                // have no type to pass on as billpooltype.
                String nodeId = this.getTreeModel().getCurrentNodeId().toString();
                if (StringUtils.isBlank(nodeId) || this.getTreeModel().getRoot().getId().equals(nodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择账单类型。", "BillPoolPlugin_3", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
        }
    }

    /**
     * Opens a new billing pool form in a main tab. The switch relies on fall-through: addother and
     * addgeneric set the pool type, then run the addtransportat step that switches to
     * LAYOUT_BILLING_POOL and records actionType, then run the layout lookup shared with the vat,
     * vehicle and proforma cases. Unknown keys return without opening anything.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
       // The reimburse task opens no form, so it returns before any show parameter is built.
       if ("exectereimbursetask".equals(key)){
           executeReimburseTask();
           return;
       }
        BillShowParameter showParameter = new BillShowParameter();
        DynamicObject layout = null;
        String formId = "er_billingpool";
        Map<String, Object> customParam = showParameter.getCustomParams();
        switch (key) {
            case "addother":
            case "addgeneric":
                String nodeId = this.getTreeModel().getCurrentNodeId().toString();
                TreeNode root = this.getTreeModel().getRoot();
                // Only one id from the selected node's subtree is passed; for a leaf type node
                // this is its own id, and an unmatched or non-numeric node yields null.
                Set<Long> ids = findDescendantIds(root, nodeId);
                customParam.put("billpooltype",ids.stream().findFirst().orElse(null));
            case "addtransportat":
                formId = LAYOUT_BILLING_POOL;
                customParam.put("actionType", key);
            case "addvat":
            case "addvehicle":
            case "addproforma":
                // The key without "add", upper-cased, is the suffix a bill type number must end
                // with; for example "addvat" becomes "VAT" and "addgeneric" becomes "GENERIC".
                // When no enabled type matches, the form opens with no bill type id.
                layout = getLayoutSolution(key.replace("add", "").toUpperCase());
                if (null != layout){
                showParameter.setBillTypeId(ErCommonUtils.getPk(layout).toString()); }
                break;
            default:
                return;
        }
        showParameter.setDisableLayoutScheme(true);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Checks the selected pools and pushes them into daily reimbursement bills in one batch. Every
     * bill must pass both checks before processPools is called; any failing bill aborts the whole
     * action with a tip listing the failing bill numbers. With no selection nothing happens and no
     * message is shown.
     */
    private void executeReimburseTask(){
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            Long user = RequestContext.get().getCurrUserId();
            QFilter[] baseFilters = new QFilter[]{new QFilter("id", "in",
                    selectedRows.stream().map(n -> n.getPrimaryKeyValue()).collect(Collectors.toList()))};
            // At most 1000 bills are loaded, newest first, so selected rows beyond that are not
            // pushed.
            DynamicObject[] allBills = BusinessDataServiceHelper.load("er_billingpool", "id,billno,billstatus,oribalanceamount,expectedreimbursedate,applier,bizitem,costcompany", baseFilters, "createtime desc", 1000);
            if (allBills != null && allBills.length != 0) {
                List<String> invalidBillNos = Arrays.stream(allBills).filter((bill) -> {
                    // A bill fails when its remaining amount is zero or negative, or when its
                    // status is neither E nor J. For example, amount 50 with status E passes,
                    // while amount 0 with status E fails. Because && binds tighter than ||, the
                    // two status tests form one clause.
                    return bill.getBigDecimal("oribalanceamount").compareTo(BigDecimal.ZERO) <= 0 || !"E".equals(bill.getString("billstatus")) && !"J".equals(bill.getString("billstatus"));
                }).map((bill) -> {
                    return bill.getString("billno");
                }).collect(Collectors.toList());
                if (!invalidBillNos.isEmpty()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("账单[%s]不符合报销条件，可用金额需大于0且账单状态为审核通过或者报销中。", "EXP-D-378365", "fi-er-formplugin", new Object[0]), String.join(",", invalidBillNos)));
                    return;
                }
                List<String> noBizItemBillNos = Arrays.stream(allBills).filter((bill) -> {
                    // A missing or zero business item pk counts as unlinked and blocks the whole
                    // batch.
                    return ErCommonUtils.getPk(bill.get("bizitem")) == null || ErCommonUtils.getPk(bill.get("bizitem")) == 0L;
                }).map((bill) -> {
                    return bill.getString("billno");
                }).collect(Collectors.toList());
                if (!noBizItemBillNos.isEmpty()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("账单[%s]未关联业务事项，请填充后再报销。", "EXP-D-680101", "fi-er-formplugin", new Object[0]), String.join(",", noBizItemBillNos)));
                    return;
                }
                // Creates er_dailyreimbursebill documents for the current user; the success tip
                // appears only if this call returns without throwing.
                new AutoPushBillingPoolReimburseTask().processPools(allBills, "er_dailyreimbursebill", user, "1", "creator");
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "EXP-D-642573", "fi-er-formplugin", new Object[0]));
            } else {
                // Reached only when rows were selected but none of them could be loaded.
                this.getView().showTipNotification(ResManager.loadKDString("至少需要选择一个账单池。", "EXP-D-844526", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Routes hyperlink clicks by field name and cancels the default link handling for each field
     * it handles; other fields keep the platform behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        Object pkValue = currentRow.getPrimaryKeyValue();
        String fieldName = args.getFieldName();
        // billno opens the pool itself in the common billing pool form, in edit status.
        if (fieldName.equals("billno")) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setDisableLayoutScheme(true);
            parameter.setFormId(LAYOUT_BILLING_POOL);
            parameter.setPkId(currentRow.getPrimaryKeyValue());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(parameter);
            args.setCancel(true);
        } else if (fieldName.equals("relatedbillpoolno")) {
            QFilter filter = new QFilter("id", "=", pkValue);
            // relatedbillpoolno holds comma-separated bill numbers, and each matching pool opens
            // read-only in its own tab, so "A001,A002" opens two tabs. If the row is not found,
            // the method returns before the event is cancelled.
            DynamicObject obj = QueryServiceHelper.queryOne("er_billingpool", "relatedbillpoolno", filter.toArray());
            if (null == obj) {
                return;
            }
            String billNo = obj.getString("relatedbillpoolno");
            DynamicObjectCollection bills = QueryServiceHelper.query("er_billingpool", "id", new QFilter[]{new QFilter("billno", "in", Arrays.asList(billNo.split(",")))});
            for (DynamicObject bill : bills) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setDisableLayoutScheme(true);
                parameter.setFormId(LAYOUT_BILLING_POOL);
                parameter.setPkId(ErCommonUtils.getPk(bill));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
            }
            args.setCancel(true);
        } else if (fieldName.equals("voucherno")) {
            QFilter filter = new QFilter("id", "=", pkValue);
            // Collects the voucher ids of the pool's voucher entry rows, with duplicates dropped
            // by the set, and hands them to ViewVoucherUtil.
            DynamicObjectCollection voucherInfo = QueryServiceHelper.query("er_billingpool", "voucherentity.voucherid voucherid", filter.toArray());
            Set<Long> voucherIds = (Set) voucherInfo.stream().map((v) -> {
                return v.getLong("voucherid");
            }).collect(Collectors.toSet());
            ViewVoucherUtil.showBizVoucherPage(this.getView(), voucherIds);
            args.setCancel(true);
        }else if (fieldName.equals("relbill")){
            trackDown(this.getView(),pkValue);
            args.setCancel(true);
        }else if (fieldName.equals("relatedapplyno")){
            trackApplyDown(this.getView(),pkValue);
            args.setCancel(true);
        }
    }

    /**
     * Opens the application bill a pool was raised from: relatedapplytype names its form and
     * relatedapplyno its bill number. Blank values, or a form with no metadata, stop silently;
     * otherwise the bill is looked up by number and shown read-only with access granted.
     */
    private void trackApplyDown(IFormView view, Object billId) {
        QFilter filter = new QFilter("id", "=", billId);
        DynamicObject obj = QueryServiceHelper.queryOne("er_billingpool", "relatedapplytype,relatedapplyno", filter.toArray());
        String entityId = obj.getString("relatedapplytype");
        String billNo = obj.getString("relatedapplyno");
        if (entityId == null || entityId.isEmpty() || billNo == null || billNo.isEmpty()) {
            return;
        }
        String metaDataId = MetadataDao.getIdByNumber(entityId, MetaCategory.Form);
        if (metaDataId == null || metaDataId.isEmpty()) {
            return;
        }
        DynamicObject bill = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{new QFilter("billno", "=", billNo)});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(ErCommonUtils.getPk(bill));
        parameter.setFormId(entityId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setHasRight(true);
        view.showForm(parameter);
    }

    /**
     * Opens the bills linked through the pool's voucher entries, grouped by form. Rows with no
     * form or a zero id are skipped. A form with one linked id opens that bill read-only, and a
     * form with several opens its list limited to those ids, with filters hidden. For example, two
     * rows for one form and one row for another give one list tab and one bill tab.
     */
    private void trackDown(IFormView view,Object billId){
        QFilter filter = new QFilter("id", "=", billId);
        DynamicObjectCollection collection = QueryServiceHelper.query("er_billingpool", "voucherentity.relbillid relbillid, voucherentity.entityid entityid", filter.toArray());
        Map<String, Set<Long>> map = new HashMap<>(1);
        for (DynamicObject row : collection) {
            String entityId = row.getString("entityid");
            Long relBillId = row.getLong("relbillid");
            if ((entityId != null) && entityId.length() != 0 && (relBillId != null) && (relBillId != 0)) {
                // getOrDefault returns a fresh set that the put below stores, so the first id seen
                // for a form creates its entry.
                Set<Long> billIds = map.getOrDefault(entityId, new HashSet(1));
                billIds.add(relBillId);
                map.put(entityId, billIds);
            }
        }
        for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
            String entityId = entry.getKey();
            String metaDataId = MetadataDao.getIdByNumber(entityId, MetaCategory.Form);
            // Forms with no metadata id are skipped rather than opened.
            if (metaDataId == null || metaDataId.length() <= 0) {
                continue;
            }
            Set<Long> ids = entry.getValue();
            if (ids.size() <= 0) {
                continue;
            } else if (ids.size() == 1) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setPkId(ids.iterator().next());
                parameter.setFormId(entityId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setHasRight(true);
                view.showForm(parameter);
                continue;
            }
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(entityId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setShowFilter(false);
            parameter.setShowQuickFilter(false);
            for (Long pkid : ids) parameter.addLinkQueryPkId(pkid);
            view.showForm(parameter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        Optional<FilterColumn> costCompany = columnList.stream().filter(filterColumn -> filterColumn.getFieldName().equals("costcompany.id")).findFirst();
        costCompany.ifPresent(item -> {
            CommonFilterColumn companyItemFilter = (CommonFilterColumn) item;
            List<ComboItem> comboItems = companyItemFilter.getComboItems();
            if (CollectionUtils.isNotEmpty(comboItems)) {
                // 根据当前组织和下拉框值，作来当前组织的默认值
                final long orgId = RequestContext.get().getOrgId();
                final List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
                if (orgId != 0L && values.contains(String.valueOf(orgId))) {
                    item.setDefaultValue(String.valueOf(orgId));
                } else {
                    item.setDefaultValue(comboItems.get(0).getValue());
                }
            }
        });
    }

    /**
     * Adjusts the list query in three ways: invoice number and code conditions treat the
     * placeholder "-" as empty, the er_billingpoolinit list is limited to invoicefrom 6, and every
     * query is limited to the type ids under the selected tree node.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        if (CollectionUtils.isNotEmpty(filters)) {
            // 获取发票字段过滤信息
            Optional<QFilter> invoiceNoFilter = filters.stream()
                    .filter(item -> "invoiceno".equals(item.getProperty())).findFirst();
            Optional<QFilter> invoiceCodeFilter = filters.stream()
                    .filter(item -> "invoicecode".equals(item.getProperty())).findFirst();

            // 发票号码为空
            invoiceNoFilter.ifPresent(item -> {
                // An empty search is widened with OR so that rows storing "-" also count as empty;
                // a not-null search is narrowed with AND to drop them.
                if (QEmptyValue.value.equals(item.getValue())) {
                    item.or(new QFilter("invoiceno", "=", "-"));
                }
                if (NOT_NULL.equals(item.getCP())) {
                    item.and(new QFilter("invoiceno", "!=", "-"));
                }
            });
            invoiceCodeFilter.ifPresent(item -> {
                if ( QEmptyValue.value.equals(item.getValue())) {
                    item.or(new QFilter("invoicecode", "=", "-"));
                }
                if (NOT_NULL.equals(item.getCP())) {
                    item.and(new QFilter("invoicecode", "!=", "-"));
                }
            });
        }

        String init_form =((IListView)this.getView()).getBillFormId();
        if ("er_billingpoolinit".equals(init_form)){
            filters.add(new QFilter("invoicefrom","=","6"));
        }
        // 过滤账单类型
        String nodeId = this.getTreeModel().getCurrentNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        Set<Long> ids = findDescendantIds(root, nodeId);
        // Selecting the root includes every numeric type id beneath it; a current id that matches
        // no node gives an empty id set.
        e.getQFilters().add(new QFilter("billpooltype.id","in",ids));
    }

    /**
     * 隐藏工具栏插件
     */
    @Override
    public void initTreeToolbar(EventObject e){
        // Hides the tree's button panel and collapses the split panel, then sets a custom style on
        // it. The style JSON is Base64-encoded from its UTF-8 bytes before being passed to
        // setCustomeStyles, and updateControlMetadata sends the rebuilt client config to the open
        // view.
        super.initTreeToolbar(e);
        this.getView().setVisible(false,KEY_TREEBUTTONPANEL);
        Container splitContainer = (Container)this.getControl("splitpanelap");
        if (null!=splitContainer){
            splitContainer.setCollapse(true);
            // 准备新样式
            String content = "{\"type\":0,\"content\":\"$+div{display:none !important;}\"}";
            // 获取字节数组
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            byte[] encode = Base64.getEncoder().encode(bytes);
            String afterEncode = new String(encode,StandardCharsets.UTF_8);
            splitContainer.setCustomeStyles(afterEncode);
            Map<String, Object> config = splitContainer.createClientConfig();
            this.getView().updateControlMetadata("splitpanelap",config);
        }
    }
    @Override
    public void refreshNode(RefreshNodeEvent e){
        super.refreshNode(e);
        TreeNode root = getTreeModel().getRoot();
        String currNodeId = (String)e.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId, 10);
        if(currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            e.setChildNodes(currNode.getChildren());
        }else {
            e.setChildNodes(null);
        }
    }

    /**
     * Fills the tree with enabled billing pool types, all placed directly under the root, loading
     * invoice types unless the list form is er_billingpool_consume. The first invoice type met
     * becomes the current, focused node; the one-cell array lets the lambda record it. Types come
     * from the cache, so the node order follows the returned map.
     */
    private void initTree(){
        ITreeModel tree = this.getTreeModel();
        TreeNode rootNode = tree.getRoot();
        String name = ResManager.loadKDString("账单类型", "BillingPoolListPlugin_0", "fi-er-formplugin", new Object[0]);
        rootNode.setText(name);
        String rootId = rootNode.getId();
        String fromId =((IListView)this.getView()).getBillFormId();
        // For er_billingpool_consume only types with isinvoice false load, so no node is
        // preselected, because the selection test needs isinvoice true.
        boolean isInvoice = !"er_billingpool_consume".equals(fromId);
        QFilter qFilter = (new QFilter("enable", "=", true))
                .and(new QFilter("isinvoice", "=", isInvoice));
        Map<Object, DynamicObject> nodes = BusinessDataServiceHelper.loadFromCache(DB_BILLINGPOOL_TYPE, "id,number,name,isinvoice", new QFilter[]{qFilter});
       TreeNode[] currentNode = new TreeNode[1];
        if (null !=nodes && !nodes.isEmpty()){
            List<TreeNode> nodeList = nodes.values().stream().map(item ->{
                // Every node gets the root as parent, so buildTree attaches them all directly to
                // the root.
                TreeNode node = new TreeNode(rootId, ErCommonUtils.getPk(item).toString(), item.getString("name"), false);
                node.setIsOpened(true);
                if (item.getBoolean("isinvoice") && null == (currentNode[0] )){
                    currentNode[0]= node;
                }
                return node;
            }).collect(Collectors.toList());
            buildTree(nodeList,rootNode);
        }
        tree.setRoot(rootNode);
        if (null != currentNode[0]){
            TreeNode node = currentNode[0];
            tree.setCurrentNodeId(node.getId());
            this.getTreeListView().getTreeView().focusNode(node);
        }
    }

    /**
     * Finds an enabled bill type of er_billingpool with status C whose number ends with the action
     * suffix. When several match, the first one from the cached map wins; no match, or no types at
     * all, gives null.
     */
    private DynamicObject getLayoutSolution(String action) {
        QFilter qFilter = new QFilter("billformid", "=", "er_billingpool");
        qFilter.and(new QFilter("enable", "=", true));
        qFilter.and(new QFilter("status", "=", "C"));
        Map<Object, DynamicObject> layouts = BusinessDataServiceHelper.loadFromCache(DB_BILLTYPE, new QFilter[]{qFilter});
        if (null != layouts && !layouts.isEmpty()) {
            return (DynamicObject)layouts.values().stream().filter(item -> {
                return item.getString("number").endsWith(action);
            }).findFirst().orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Links each node either to the root or to a parent looked up by id in the same list. Two
     * passes are used so that a parent later in the list is already in the map. Every parent id
     * other than the root's must belong to a node in the list.
     */
    public void buildTree(List<TreeNode> nodes, TreeNode rootNode) {
        Map<String, TreeNode> nodeMap = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node : nodes) {
            if (StringUtils.equals(rootNode.getId(), node.getParentid())) {
                rootNode.addChild(node);
            } else {
                TreeNode parent = nodeMap.get(node.getParentid());
                parent.addChild(node);
            }
        }
    }

    /**
     * Runs a depth-first search with an explicit stack in two phases: first until the node with
     * targetId is popped, then the stack is reset to that node alone and its subtree is walked,
     * collecting ids made only of digits. For root, type 11 and its child 12, target 11 gives {11,
     * 12}. An absent target empties the stack in the first phase, so the result is an empty set.
     */
    public static Set<Long> findDescendantIds(TreeNode root, String targetId) {
        // 使用HashSet初始化保证唯一性
        Set<Long> descendantIds = new HashSet<>(5);
        Deque<TreeNode> stack = new ArrayDeque<>();

        stack.push(root);

        // 查找目标节点
        while (!stack.isEmpty()) {
            TreeNode currentNode = stack.pop();
            if (currentNode.getId().equals(targetId)) {
                // 找到目标节点
                stack.clear();  // 清空栈
                stack.push(currentNode);  // 将目标节点压入栈
                break;
            }
            if (currentNode.getChildren() != null) {
                for (TreeNode child : currentNode.getChildren()) {
                    stack.push(child);
                }
            }
        }

        // 遍历目标节点的子孙节点并添加数字型ID
        while (!stack.isEmpty()) {
            TreeNode currentNode = stack.pop();
            // Non-numeric ids, such as a non-numeric root, are skipped so that Long.parseLong only
            // sees digit strings.
            if (currentNode.getId().matches("\\d+")) {  // 只添加数字型ID
                descendantIds.add(Long.parseLong(currentNode.getId()));
            }
            if (currentNode.getChildren() != null) {
                for (TreeNode child : currentNode.getChildren()) {
                    stack.push(child);
                }
            }
        }

        return descendantIds;
    }

}
