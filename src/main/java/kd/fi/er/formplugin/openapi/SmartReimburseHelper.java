/*
 * Runs an automated reimbursement on an expense bill from a list of invoice serial numbers. It
 * queries the matching invoices, hands them to the import plugin already attached to the bill's
 * form view and, for trip bills, drives the AI trip-planning plugin as if its toolbar item had
 * been clicked. The two public entry points share this flow through doSmartReimburse.
 * smartReimburse opens a view on a stored bill by id, saves it and closes the view.
 * smartReimburseByPageId works on a view already held in the session, leaves the bill unsaved and
 * returns a summary of each expense line. BillType supplies the form id and import plugin for each
 * bill kind and can take the plugin from the er_invoicepginfo configuration.
 */
package kd.fi.er.formplugin.openapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.ExpenseEntryDTO;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.QuickReimEvent;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForNewTripReimPCAiPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 简单、快速的AI智能报销助手
 * </p>
 * 通过发票编号，使ER单据通过简单、快速的方式自动关联发票费用明细、出行计划
 *
 */
public class SmartReimburseHelper {
    private static final Log logger = LogFactory.getLog(SmartReimburseHelper.class);
    /**
     * Full plugin name passed to pluginProxy.getPlugin in executeAiTrip. The returned plugin is
     * only used when it is an ImportInvoiceForNewTripReimPCAiPlugin.
     */
    private static final String AI_PLUGIN_NAME = "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForNewTripReimPCAiPlugin";
    /**
     * Control key used both as the item key of the simulated BeforeItemClickEvent and as the key
     * of the QuickReimEvent, so the AI plugin sees the same control in its pre-check and its run.
     */
    private static final String CTRL_AI_NEW_SELECTINVOICE = "ainewimportinvoice";

    /**
     * 单据类型，适配不同类型ER单据在智能报销过程中的差异化参数。
     * <p>
     * 调用方式：
     * {@code SmartReimburseHelper.smartReimburse(BillType.TRIP, billId, serialNos)}
     */
    public static class BillType {
        /**
         * TRIP targets the card-grid trip form and is the only preset with needAiTrip set to true,
         * so only bills resolved to it (or built from it) go through executeAiTrip.
         */
        public static final BillType TRIP = new BillType("er_tripreimburse_cardgrid", "ImportInvoiceForNewTripPCWithoutExpenseItem", "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForNewTripPCWithoutExpenseItem", true);
        /**
         * DAILY imports invoices only; no AI trip step follows.
         */
        public static final BillType DAILY = new BillType("er_dailyreimbursebill", "ImportInvoiceForDailyReimPCPlugin", "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin", false);

        private final String formId;
        /**
         * importPluginKeyword is matched as a substring of plugin names in findPlugin, while
         * importPluginClassName is sent with the invoice query, so both should name the same
         * plugin.
         */
        private final String importPluginKeyword;
        private final String importPluginClassName;
        private final boolean needAiTrip;

        /**
         * Package-private, so instances come only from the two presets and from resolve with a
         * configured plugin.
         */
        BillType(String formId, String importPluginKeyword, String importPluginClassName, boolean needAiTrip) {
            this.formId = formId;
            this.importPluginKeyword = importPluginKeyword;
            this.importPluginClassName = importPluginClassName;
            this.needAiTrip = needAiTrip;
        }

        public String getFormId() {
            return formId;
        }

        public String getImportPluginKeyword() {
            return importPluginKeyword;
        }

        public String getImportPluginClassName() {
            return importPluginClassName;
        }

        public boolean isNeedAiTrip() {
            return needAiTrip;
        }

        /**
         * Returns formId, which the class uses only as the label in log messages.
         */
        public String name() {
            return formId;
        }

        /**
         * 根据entityId解析单据类型，无法识别时默认TRIP。
         * <p>
         * 仅根据formId推断默认类型，不读取er_invoicepginfo配置。
         */
        public static BillType resolve(String entityId) {
            return resolve(entityId, null);
        }

        /**
         * 根据entityId和bizItemId解析单据类型。
         * <p>
         * 逻辑：先根据entityId推断默认的formId类型（TRIP/DAILY），
         * 再从er_invoicepginfo配置中动态获取具体的importInvoicePlugin路径，
         * 将插件类名的最后一段作为importPluginKeyword使用。
         * 如果配置获取失败，回退到硬编码的默认值。
         *
         * @param entityId 单据标识（如"er_dailyreimbursebill"）
         * @param bizItemId 业务项目ID（用于从er_invoicepginfo获取插件配置）
         */
        public static BillType resolve(String entityId, Long bizItemId) {
            // 先根据entityId推断默认的formId类型
            BillType base;
            // The daily check runs before the trip checks, and a null or unrecognised entityId
            // falls through to TRIP.
            if (entityId != null && ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                base = DAILY;
            } else if (entityId != null && (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId))) {
                base = TRIP;
            } else {
                base = TRIP;
            }

            // 如果传入了bizItemId，从er_invoicepginfo动态获取插件配置
            if (bizItemId == null) {
                return base;
            }

            // The lookup uses the base form id, so a daily bill is matched against
            // "er_dailyreimbursebill" in the configuration whatever entityId was passed.
            String configPluginClass = resolvePluginClassFromConfig(base.getFormId(), bizItemId);
            if (configPluginClass == null) {
                // 配置获取失败，使用默认值
                return base;
            }

            // 将完整插件类路径的最后一段作为importPluginKeyword
            String keyword = configPluginClass.substring(configPluginClass.lastIndexOf('.') + 1);

            logger.info("BillType.resolve: 从er_invoicepginfo配置取到插件, formId={}, bizItemId={}, plugin={}",
                    base.getFormId(), bizItemId, configPluginClass);

            // Only the plugin name and keyword come from configuration; formId and needAiTrip stay
            // those of the base. The keyword is the text after the last dot of the path, so
            // "a.b.MyPlugin" gives "MyPlugin", and a path with no dot gives lastIndexOf -1 and is
            // kept whole.
            return new BillType(base.getFormId(), keyword, configPluginClass, base.isNeedAiTrip());
        }

        /**
         * 从er_invoicepginfo配置中解析指定formId和bizItemId对应的导入插件类名。
         *
         * @param formId 单据标识
         * @param bizItemId 业务项目ID
         * @return 导入插件的完整类路径，未找到时返回null
         */
        private static String resolvePluginClassFromConfig(String formId, Long bizItemId) {
            // All four conditions are joined with and, so a record must match the form group,
            // business item, client type "1" and enabled flag "1" together.
            QFilter filter = new QFilter("billgroup.number", "=", formId);
            filter.and("bizitem", "=", bizItemId);
            filter.and("clienttype", "=", "1"); // 只查PC端（AI报销走PC流程）
            filter.and("enable", "=", "1");

            // Only the plugin entry fields are selected; the result map is keyed by record primary
            // key.
            Map<Object, DynamicObject> pgInfoMap = BusinessDataServiceHelper.loadFromCache(
                    "er_invoicepginfo",
                    "pluginentry.invoicepluginpath,pluginentry.pluginenable",
                    new QFilter[]{filter});

            // The first enabled entry with a non-empty path wins. If several records match, the
            // order of the map's values decides which is read first. If none qualifies, the method
            // returns null and resolve falls back to the preset.
            for (DynamicObject pgInfo : pgInfoMap.values()) {
                DynamicObjectCollection pluginEntries = pgInfo.getDynamicObjectCollection("pluginentry");
                if (pluginEntries == null) {
                    continue;
                }
                for (DynamicObject entry : pluginEntries) {
                    if (!entry.getBoolean("pluginenable")) {
                        continue;
                    }
                    String pluginPath = entry.getString("invoicepluginpath");
                    if (pluginPath != null && !pluginPath.isEmpty()) {
                        return pluginPath;
                    }
                }
            }
            return null;
        }
    }

    /**
     * 智能报销核心入口
     * <p>
     * 通过发票编号查询发票数据，并打开指定的ER单据，
     * 自动导入发票（差旅类型进一步生成出行计划），并保存单据。
     *
     * @param billType   单据类型
     * @param billId     ER单据主键
     * @param serialNos  发票编号
     * @return 操作结果
     */
    public static Map<String, Object> smartReimburse(BillType billType, Long billId, List<String> serialNos) {
        Map<String, Object> result = new HashMap<>(4);
        IFormView view = null;
        try {
            // ErAIUtils opens a form view and loads the bill into its model; the finally block
            // closes this view on every path, including errors and early returns.
            view = ErAIUtils.getView(billType.getFormId());
            IDataModel model = ErAIUtils.getModel(view, billId);

            // On false the result was already filled by doSmartReimburse, and the return skips the
            // save, so a blocked bill is not saved.
            if (!doSmartReimburse(billType, view, model, billId, serialNos, result)) {
                return result;
            }

            OperateOption option = OperateOption.create();
            // The save only runs after the whole flow has succeeded; the option carries the
            // ishasright variable into the save operation.
            option.setVariableValue("ishasright", "true");
            OperationResult opResult = view.invokeOperation("save", option);

            // success, message, billId and billNo are derived from the save result.
            buildOperationResult(result, model, opResult, "save");
        } catch (Exception e) {
            // Any exception from loading, importing or saving becomes success=false with the
            // exception's message, which is null when the exception carries none.
            logger.error("smartReimburse[{}] error, billId={}", billType.name(), billId, e);
            result.put("success", false);
            result.put("message", e.getMessage());
        } finally {
            if (view != null) {
                view.close();
            }
        }
        return result;
    }

    /**
     * 通过已打开的ER单据view + 发票编号，执行智能报销，返回最新数据。
     * <p>
     * 页面已打开、数据已加载，无需 load，直接基于 model 执行智能报销，
     * 返回最新数据并渲染到页面。
     *
     * @param pageId     页面缓存key（plugin.getPageId()）
     * @param serialNos  发票编号
     * @return 操作结果
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> smartReimburseByPageId(String pageId, List<String> serialNos) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            // Looks up a view that is already open in the current session; nothing is loaded, so
            // the import works on whatever data the page holds.
            IFormView view = SessionManager.getCurrent().getView(pageId);
            if (view == null) {
                result.put("success", false);
                result.put("message", "view not found for pageId: " + pageId);
                return result;
            }

            IDataModel model = view.getModel();
            // billId is read from the page's current data entity and used for the invoice query
            // and logging. The bill type is resolved without bizItemId, so the built-in plugin of
            // TRIP or DAILY applies.
            Long billId = ErCommonUtils.getPk(model.getDataEntity());

            // 根据entityId解析单据类型
            BillType billType = BillType.resolve(view.getEntityId());
            logger.info("smartReimburseByPageId, billType={}, billId={}, pageId={}",
                    billType.name(), billId, pageId);

            // 调用 doSmartReimburse 出错时已经填充了result
            if (!doSmartReimburse(billType, view, model, billId, serialNos, result)) {
                return result;
            }

            // 仅修改页面UI，不保存
            String entityId = view.getEntityId();
            // The mapping type decides which expense entries and which item and amount field keys
            // buildExpenseEntryData reads.
            InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(entityId);
            // 使用实时数据，确保构建的费用明细数据是最新的（包含智能报销添加的费用）
            DynamicObject dataEntity = model.getDataEntity(true);
            // Built after doSmartReimburse so the list reflects the lines the import and trip
            // steps produced.
            List<ExpenseEntryDTO> expenseEntryData = buildExpenseEntryData(dataEntity, mappingType);

            //刷新界面
            view.getActionResult();

            // The bill is not saved here, so the result carries pageId and entityId instead of
            // billId and billNo.
            result.put("success", true);
            result.put("pageId", pageId);
            result.put("entityId", entityId);
            result.put("expenseEntryData", expenseEntryData);
        } catch (Exception e) {
            logger.error("smartReimburseByPageId error, pageId={}", pageId, e);
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 核心智能报销业务流程（共享）：查询发票 → 导入发票 → 生成出行计划。
     * <p>
     * 由 {@link #smartReimburse} 和 {@link #smartReimburseByPageId} 共同调用。
     * 返回 true 表示流程全部成功；返回 false 表示被业务前置条件阻断（此时 result 中已填充失败信息），
     * 调用方无需再额外填充。
     *
     * @param billType   单据类型
     * @param view       单据视图
     * @param model      单据数据模型
     * @param billId     单据主键
     * @param serialNos  发票编号
     * @param result     操作结果（如阻断时会填入失败标识和失败原因）
     * @return true=成功，false=业务阻断（result 已填充）
     */
    private static boolean doSmartReimburse(BillType billType, IFormView view, IDataModel model, Long billId,
                                        List<String> serialNos, Map<String, Object> result) {
        DynamicObject dataEntity = model.getDataEntity(true);

        // 入参校验：仅限单据状态为 A 或 D，才允许执行智能报销
        String billStatus = dataEntity.getString("billstatus");
        // Only status "A" or "D" proceeds; any other value, including null, returns false before
        // any invoice is queried or imported.
        if (!("A".equals(billStatus) || "D".equals(billStatus))) {
            result.put("success", false);
            result.put("message", "bill status does not allow editing, current status: " + billStatus);
            logger.info("bill status does not allow editing, current status:{}", billStatus);
            return false;
        }

        // 查询发票
        List<InvoiceVO> invoiceVOs = queryInvoices(dataEntity, billType, billId, serialNos);

        // A null or empty query result stops the flow before any plugin is looked up, and the bill
        // is left unchanged.
        if (invoiceVOs == null || invoiceVOs.isEmpty()) {
            result.put("success", false);
            result.put("message", "no invoice found for given serial numbers");
            return false;
        }
        logger.info("smartReimburse[{}]: found {} invoices for billId={}",
                billType.name(), invoiceVOs.size(), billId);

        // 通过插件代理调用子插件方法（importInvoices内部已填充result并返回false）
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
        // importInvoices fills the result itself when the import plugin is missing.
        if (!importInvoices(pluginProxy, billType, invoiceVOs, result)) {
            return false;
        }
        logger.info("smartReimburse[{}]: invoice imported for billId={}", billType.name(), billId);

        // 标记智能报销上下文
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The fromAiReimburse flag is set after the import and before executeAiTrip runs.
        formShowParameter.setCustomParam("fromAiReimburse", "true");

        // 根据billType执行后续操作
        if(billType.isNeedAiTrip()){
            // Only TRIP-type bills reach this step; a false here means the AI pre-check was
            // cancelled.
            if(!executeAiTrip(pluginProxy, billId, result)){
                return false;
            }
        }

        return true;
    }

    /**
     * 查询发票
     */
    private static List<InvoiceVO> queryInvoices(DynamicObject dataEntity, BillType billType, Long billId,
                                                  List<String> serialNos) {
        // The bill's cost company becomes the invoice organisation of the query.
        Long costCompanyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("costcompany"));
        QueryInvoiceReqExtParam queryParam = new QueryInvoiceReqExtParam();
        // The query names the same import plugin class that importInvoices will look up, so
        // querying and importing go through the same plugin.
        queryParam.setCurrentPluginClassName(billType.getImportPluginClassName());
        queryParam.setSerialNos(serialNos);
        queryParam.setBillId(String.valueOf(billId));
        queryParam.setInvoiceOrgId(costCompanyId);

        InvoiceServiceProxyDynamicObject proxyDO = new InvoiceServiceProxyDynamicObject(dataEntity);
        // The invoice service receives the bill wrapped in a proxy object together with the serial
        // numbers and the bill id as a string.
        return InvoiceService.getInstanceService().queryInvoicesBySerialNos(proxyDO, queryParam);
    }

    /**
     * 通过导入插件导入发票
     */
    private static boolean importInvoices(FormViewPluginProxy pluginProxy, BillType billType,
                                      List<InvoiceVO> invoiceVOs, Map<String, Object> result) {
        IFormPlugin importPlugin = findPlugin(pluginProxy, billType.getImportPluginKeyword());
        // The first plugin whose name contains the keyword is used. It is cast to
        // AbstractImportInvoicePlugin, so a plugin of another type makes the cast throw, and the
        // public entry points report that as a general error.
        if (importPlugin == null) {
            result.put("success", false);
            result.put("message", billType.getImportPluginKeyword() + " plugin not found");
            return false;
        }

        ((AbstractImportInvoicePlugin) importPlugin).executeProcess(invoiceVOs);
        return true;
    }

    /**
     * 执行AI生成出行计划
     */
    private static boolean executeAiTrip(FormViewPluginProxy pluginProxy, Long billId,
                                          Map<String, Object> result) {
        // 执行AI生成出行计划（插件不存在时跳过）
        IFormPlugin aiPlugin = pluginProxy.getPlugin(AI_PLUGIN_NAME);
        // instanceof is also false for null, so when the AI plugin is absent the step is only
        // logged and the method still returns true.
        if (aiPlugin instanceof ImportInvoiceForNewTripReimPCAiPlugin) {
            ImportInvoiceForNewTripReimPCAiPlugin tripAiPlugin = (ImportInvoiceForNewTripReimPCAiPlugin) aiPlugin;
            BeforeItemClickEvent beforeEvent = new BeforeItemClickEvent(aiPlugin, CTRL_AI_NEW_SELECTINVOICE, CTRL_AI_NEW_SELECTINVOICE);
            // Runs the plugin's own before-click handling for the AI import item; if it cancels
            // the event, the trip is not generated and the flow reports failure.
            aiPlugin.beforeItemClick(beforeEvent);
            if (beforeEvent.isCancel()) {
                result.put("success", false);
                result.put("message", "AI smart reimburse pre-check failed");
                return false;
            }
            // quickReim runs only after the pre-check has passed, using the same control key.
            tripAiPlugin.quickReim(new QuickReimEvent(CTRL_AI_NEW_SELECTINVOICE));
            logger.info("smartReimburse: AI trip generation completed for billId={}", billId);
        } else {
            logger.info("smartReimburse: AI plugin not found, skipping trip generation for billId={}", billId);
        }
        return true;
    }


    /**
     * 构建操作结果（成功时附带billNo,失败时附带错误信息）
     */
    private static void buildOperationResult(Map<String, Object> result, IDataModel model,
                                      OperationResult opResult, String opKey) {
        // The id is read from the model after the save, so it is the id of the saved bill.
        String billIdStr = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));
        if (opResult.isSuccess()) {
            result.put("success", true);
            result.put("billId", billIdStr);
            result.put("billNo", model.getValue("billno"));
        } else {
            List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
            // The first error or validation message wins, with " failed" appended; for example
            // "Amount exceeds limit" becomes "Amount exceeds limit failed". With no such entries
            // the operation's own message is used.
            String message = CollectionUtils.isNotEmpty(errorInfos)
                    ? errorInfos.get(0).getMessage() + " failed"
                    : opResult.getMessage();
            result.put("success", false);
            result.put("message", message);
            result.put("billId", billIdStr);
        }
    }

    /**
     * 构建费用明细数据。
     * <p>
     * 遍历所有映射类型的费用明细，从 dataEntity 的费用明细中提取费用项目名、金额、发生日期，
     * 并通过 InvoiceUtils2 的关系表将费用明细关联到发票明细，获取invoicegoodsname(商品名称)、invoicetype(发票类型)、invoiceno(发票号)。
     *
     * @param dataEntity  单据的最新dataEntity
     * @param mappingType 发票映射类型
     * @return 费用明细数据列表，每项包含费用项目名、商品名称、发票类型、发票号、金额、发生日期
     */
    private static List<ExpenseEntryDTO> buildExpenseEntryData(DynamicObject dataEntity, InvoiceBillMappingType mappingType) {
        // Invoice entries keyed by id, so a relation from an expense line can be resolved to its
        // invoice row.
        Map<Long, DynamicObject> invoiceEntryMap = InvoiceUtils2.getEntryEntity(dataEntity, "invoiceentry");
        // 用于从费用明细找到关联的发票
        Map<Long, Set<Long>> expenseToInvoice = InvoiceUtils2.getRelationMap(dataEntity, RelationMainView.VIEW_EXPENSE);

        // 遍历所有映射类型的费用明细
        List<DynamicObject> allEntries = mappingType.getAllExpenseEntityEntities(dataEntity);
        // clearCacheRelation is called on both return paths after getRelationMap, so the relation
        // cache is cleared whether or not any expense lines exist.
        if (CollectionUtils.isEmpty(allEntries)) {
            InvoiceUtils2.clearCacheRelation();
            return Collections.emptyList();
        }

        List<ExpenseEntryDTO> list = new ArrayList<>(allEntries.size());
        for (DynamicObject detail : allEntries) {
            // One DTO per expense line, in the order returned by getAllExpenseEntityEntities.
            list.add(buildSingleEntry(detail, mappingType, expenseToInvoice, invoiceEntryMap));
        }

        InvoiceUtils2.clearCacheRelation();
        return list;
    }

    /**
     * 构建单条费用明细的DTO。
     */
    private static ExpenseEntryDTO buildSingleEntry(DynamicObject detail,
                                                    InvoiceBillMappingType mappingType,
                                                    Map<Long, Set<Long>> expenseToInvoice,
                                                    Map<Long, DynamicObject> invoiceEntryMap) {
        ExpenseEntryDTO dto = new ExpenseEntryDTO();
        // The item and amount field keys come from the mapping type, while the date field is
        // always happendate; a line without an expense item gets a null name.
        DynamicObject expenseItem = detail.getDynamicObject(mappingType.itemKey);
        dto.setExpenseItemName(expenseItem != null ? expenseItem.getString("name") : null);
        dto.setAmount(detail.getBigDecimal(mappingType.amountKey));
        dto.setHappenDate(detail.getDate("happendate"));

        // 从发票明细中获取商品名称、发票类型和发票号
        Long detailId = (Long) detail.getPkValue();
        // A line with no relation, or a null relation map, keeps a null goods name, invoice type
        // and invoice number.
        Set<Long> invoiceIds = expenseToInvoice != null ? expenseToInvoice.get(detailId) : null;
        if (invoiceIds != null && !invoiceIds.isEmpty()) {
            // 取第一张关联发票
            Long firstInvoiceId = invoiceIds.iterator().next();
            // When a line links to several invoices, the set's iteration order decides which one
            // is used; an id missing from invoiceEntryMap leaves the invoice fields null.
            DynamicObject invoice = invoiceEntryMap.get(firstInvoiceId);

            if (invoice != null) {
                dto.setGoodsName(invoice.getString("invoicegoodsname"));
                dto.setInvoiceType(invoice.getString("invoicetype"));
                dto.setInvoiceNo(invoice.getString("invoiceno"));
            }
        }
        return dto;
    }

    /**
     * 在pluginProxy中查找名称包含指定关键词的插件
     *
     * @param pluginProxy 插件代理
     * @param keyword      插件名称关键词
     * @return 找到的插件，未找到时返回null
     */
    private static IFormPlugin findPlugin(FormViewPluginProxy pluginProxy, String keyword) {
        // The match is a case-sensitive substring test on the plugin name, and the order of
        // getPlugIns decides which plugin is chosen when several match. For example, the keyword
        // "ImportInvoiceForDailyReimPCPlugin" matches the full class name of that plugin.
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            if (plugin.getPluginName().contains(keyword)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * 获取返回客户端的指令数据。
     * <p>
     * 先触发延迟汇总表格的汇总动作并更新模型缓存，再取出指令并保存页面缓存。
     */
    public static List<Object> getActionResult(IFormView view) {
        // Without a client view proxy service, an empty list is returned and the page cache is
        // left untouched.
        IClientViewProxy service = (IClientViewProxy) view.getService(IClientViewProxy.class);
        if (service != null) {
            // Page-cache commits are suspended while the lazy summaries run and the model cache is
            // updated, then resumed and saved once at the end.
            view.getPageCache().suspendCommit();
            FormDataModel dataModel = (FormDataModel) view.getService(IDataModel.class);
            // 触发延迟汇总表格的汇总动作
            IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
            // The lazy summary grid keys are copied into a set before iterating, so each grid key
            // is visited once.
            Set<String> entryGrids = new HashSet<String>(proxy.getLazySummaryGrid());
            for (String gridKey : entryGrids) {
                EntryGrid grid = (EntryGrid) view.getControl(gridKey);
                // A key without a matching control is skipped.
                if (grid != null) {
                    grid.postLazySummaryAction();
                }
            }
            dataModel.updateCache();
            // The instructions are read only after the summaries and the cache update, so they
            // include what those steps produced.
            List<Object> actionResult = service.getActionResult();
            view.getPageCache().resumeCommit();
            view.getPageCache().saveChanges(); // save data
            return actionResult;
        }
        return new ArrayList<>(0);
    }


    /**
     * 是否手机端报销单（specialbill 为 B）
     */
    private static boolean isPhoneReimburseBill(DynamicObject dataEntity) {
        // Returns true only for the exact value "B"; null or any other value gives false.
        return "B".equals(dataEntity.getString("specialbill"));
    }

    /**
     * 是否启用AI手机报销（ErStdConfig 配置 AiMobilePhoneReimbursement）
     */
    private static boolean isAiPhoneReimburseEnabled(DynamicObject dataEntity) {
        // Only the exact config value "true" enables the feature; any other value, or a missing
        // one, gives false.
        return "true".equals(ErStdConfig.get("AiMobilePhoneReimbursement"));
    }
}
