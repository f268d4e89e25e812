/*
 * Runs the invoice write flow for a bill form. It resolves invoices from the returned data, builds
 * an InvoiceContext from the form through a BillDataProvider, validates it, runs a
 * subclass-supplied chain of IInvoiceService steps, then updates the model and view.
 * writeInvoiceToBill fixes that order, and subclasses change behaviour only through the protected
 * hooks and the create* factory methods, each of which hands back the default service for one
 * chain step. The InvoiceContext is the shared state: validators record results in it, chain
 * services receive it, and after-processing reads its invoice entry BOs. A static fastjson
 * ParserConfig is also kept for lenient BigDecimal parsing.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.InvoiceVoToInvoiceBoServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.BeforeCreateInvoiceDoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.BeforeCreateInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceContextHelper;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.invoice.InvoiceHelper;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceCurrencyValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceTypeValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.fi.er.formplugin.invoicecloud.v3.writer.callback.InvoiceCallBackServiceFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票写入服务抽象实现。
 * <p>
 * 固化"查询→构建Context→校验→构建链→链式执行→后处理"的编排流程，
 * 各业务场景通过 {@link #buildProcessChain(InvoiceContext)} 提供差异化的处理链，
 * 通过模板方法提供差异化配置钩子。
 */
public abstract class AbstractInvoiceWriteService implements InvoiceWriteService {

    /** 日志记录器 */
    private static final Log log = LogFactory.getLog(AbstractInvoiceWriteService.class);

    /** 账单数据提供者 */
    private final BillDataProvider billDataProvider;
    /** 发票校验器集合 */
    private List<InvoiceValidator> invoiceValidators = new ArrayList<>();

    /**
     * 构造方法。
     *
     * @param billDataProvider 账单数据提供者
     */
    protected AbstractInvoiceWriteService(BillDataProvider billDataProvider) {
        // The provider is fixed for the instance's lifetime and is the only source of form-level
        // values used while building the context: the extension view, companies, selected items,
        // serial numbers, flags and currency.
        this.billDataProvider = billDataProvider;
    }

    // ==================== 核心编排流程 ====================

    /**
     * 将发票数据写入账单，执行核心编排流程。
     *
     * @param view       表单视图
     * @param returnData 返回数据
     */
    @Override
    public void writeInvoiceToBill(IFormView view, Object returnData) {
        // The proxy is created before the try block so the catch can still read the bill number
        // for the error log.
        DataModelProxy model = getModel(view);
        // Any exception from querying, context building, validation, a chain step or
        // after-processing lands in the single catch below, so a failing chain step stops the
        // later steps and skips after-processing.
        try {
            // 1. 回调接口查询发票数据
            Object parsedData = parseReturnData(returnData);
            // A null or empty result ends the run quietly: nothing is validated, no chain is built
            // and the form is left unchanged.
            List<InvoiceVO> invoiceVOs = queryInvoices(view, parsedData);
            if (CollectionUtils.isEmpty(invoiceVOs)) {
                log.info("【发票写入】未获取到有效发票数据");
                return;
            }

            // 2. 构建 InvoiceContext + 设置公共ctx字段
            InvoiceContext context = buildContext(view, invoiceVOs);

            // 3. 前置校验
            if (!validate(view, context)) {
                // A failed check has already been shown to the user as a tip by
                // validateInvoiceInfo, so this return only stops the chain and after-processing.
                return;
            }

            // 4. 构建处理链
            List<IInvoiceService> chain = buildProcessChain(context);

            // 5. 链式执行
            executeChain(chain);

            // 6. 后处理
            doAfterProcess(view, context);
        } catch (Exception e) {
            // The user sees only a generic message, while the exception itself goes to the invoice
            // error log under the bill number and to the class log.
            view.showErrorNotification(ResManager.loadKDString("【发票导入】异常：", "AbstractImportInvoicePlugin_0", "fi-er-business"));
            InvoiceLogUtils.insertErrorLog((String) model.getValue("billno"), e);
            log.error(e);
        }
    }

    // ==================== 回调接口查询（语义方法） ====================

    /**
     * 解析返回数据。子类可基于此在更细的层次上差异化。
     *
     * @param returnData 原始返回数据
     * @return 解析后的数据（提供给回调 resolveInvoices 使用）
     */
    protected Object parseReturnData(Object returnData) {
        // By default the raw data passes through unchanged. Subclasses that receive a wrapped
        // payload can unwrap it here before queryInvoices sees it.
        return returnData;
    }

    /**
     * 根据解析后的返回数据查询发票列表。
     *
     * @param view       表单视图
     * @param parsedData parseReturnData 的结果
     * @return 发票值对象列表
     */
    protected List<InvoiceVO> queryInvoices(IFormView view, Object parsedData) {
        // The bill's data entity, fetched with true, is handed together with the parsed data to
        // the callback factory's resolveInvoices.
        return InvoiceCallBackServiceFactory.getInstance()
                .resolveInvoices(view.getModel().getDataEntity(true), parsedData);
    }

    // ==================== 上下文构建（语义方法） ====================

    /**
     * 构建 InvoiceContext 并设置公用字段。
     * <p>
     * 公共步骤封装在此方法中，子类通过自定义 hook 方法按需设置差异化字段。
     *
     * @param view 表单视图
     * @param invoiceVOs 发票值对象列表
     * @return 构建的 InvoiceContext
     */
    protected InvoiceContext buildContext(IFormView view, List<InvoiceVO> invoiceVOs) {
        // Steps run in a fixed order. The config is built before configureContextFlags, so a
        // subclass hook can read or adjust the finished InvoiceConfig. The invoice list is logged
        // after the context has been filled and before the chain runs.
        InvoiceContext context = new InvoiceContext();
        context.setInvoiceVOs(invoiceVOs);
        context.setView(view);
        context.setExtView(billDataProvider.getExtView(view));
        buildInvoiceConfig(context, view);
        // Serial numbers of invoices already on the page are stored in the context for use by the
        // chain steps.
        context.setCurrentPageInvoiceSerialNos(billDataProvider.getCurrentPageInvoiceSerialNos(view));
        // Only the cost company's primary key is kept in the context, not the object.
        context.setCostCompanyId(ErCommonUtils.getPk(billDataProvider.getCostCompany(view)));
        // Invoice type models are loaded on every call and placed in the context's DbCache, so all
        // chain steps in this run share one InvoiceTypeGroup.
        InvoiceTypeGroup invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        context.getDbCache().setInvoiceTypeGroup(invoiceTypeGroup);
        context.setSelectItem(billDataProvider.getSelectedItems(view));
        context.setImportInvoiceClass(this.getClass());
        // A snapshot of the invoice entries already on the form is captured here, before any chain
        // step changes the model.
        context.setExistingInvoiceEntrySnapshot(
                InvoiceContextHelper.buildInvoiceEntrySnapshot(view.getModel(), "invoicetripstation"));

        // The invoices are logged as received, before any conversion by the chain.
        InvoiceLogUtils.insertBatchLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, "", "", invoiceVOs);

        // 差异化字段设置 hook
        configureContextFlags(context);
        return context;
    }

    /**
     * hook方法：设置差异化字段，子类按需 override。
     *
     * @param context 发票上下文
     */
    protected void configureContextFlags(InvoiceContext context) {
        // 默认空实现，子类 override
    }

    // ==================== 校验 ====================

    /**
     * 发票校验，包含校验器注册、校验器执行和业务校验三步。
     *
     * @param view 表单视图
     * @param context 发票上下文
     * @return true-校验通过
     */
    protected boolean validate(IFormView view, InvoiceContext context) {
        // The three steps always run together. Validators are registered first, then each
        // validator is run against the context, and finally validateInvoiceInfo reads the
        // context's invoice results. The view parameter is not used; views are taken from the
        // context.
        registryValidators();
        executeInvoiceValidators(context);
        return validateInvoiceInfo(context);
    }

    /**
     * 注册发票校验器（不可覆盖）。
     */
    private void registryValidators() {
        // The currency and type validators always come first, and validators from
        // addInvoiceValidators follow in list order. A null or empty hook result adds nothing.
        invoiceValidators.add(new InvoiceCurrencyValidator());
        invoiceValidators.add(new InvoiceTypeValidator());
        List<InvoiceValidator> otherInvoiceValidators = addInvoiceValidators();
        if (CollectionUtils.isNotEmpty(otherInvoiceValidators)) {
            invoiceValidators.addAll(otherInvoiceValidators);
        }
    }

    /**
     * hook方法：添加其它发票校验器，默认返回空列表。
     *
     * @return 校验器列表
     */
    protected List<InvoiceValidator> addInvoiceValidators() {
        // Return a new list of extra validators to run after the built-in ones. Null is also
        // accepted.
        return new ArrayList<>();
    }

    /**
     * 执行发票校验器（不可覆盖）。
     *
     * @param context 发票上下文
     */
    private void executeInvoiceValidators(InvoiceContext context) {
        // Validators receive proxies around the context's view and model rather than the raw
        // objects. All of them are handed the same context instance.
        DataModelProxy proxy = new DataModelProxy(context.getView().getModel());
        FormViewProxy proxyView = new FormViewProxy(context.getView());
        for (InvoiceValidator invoiceValidator : invoiceValidators) {
            invoiceValidator.validator(proxyView, proxy, context);
        }
    }

    /**
     * 校验发票业务规则（不可覆盖）。
     *
     * @param invoiceContext 发票上下文
     * @return true-校验通过
     */
    private boolean validateInvoiceInfo(InvoiceContext invoiceContext) {
        // Stops at the first message whose level equals "error", ignoring case. For example, a
        // message with level "ERROR" shows its text in a tip and returns false. A message with
        // level "warn" is only logged, and only when the outLog config flag is on. Invoice results
        // are visited in the map's iteration order.
        Map<String, InvoiceProcessResult> invoiceResult = invoiceContext.getInvoiceResult();
        for (Map.Entry<String, InvoiceProcessResult> entry : invoiceResult.entrySet()) {
            InvoiceProcessResult result = entry.getValue();
            List<InvoiceProcessMessage> processResult = result.getProcessResult();
            for (InvoiceProcessMessage processMessage : processResult) {
                if (StringUtils.equalsIgnoreCase("error", processMessage.getLevel())) {
                    invoiceContext.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("发票业务检查不通过，原因：%1$s", "AbstractImportInvoicePlugin_6", "fi-er-formplugin"),
                                    processMessage.getMessage()));
                    return false;
                } else if (invoiceContext.getInvoiceConfig().isOutLog()) {
                    log.info(processMessage.getMessage());
                }
            }
        }
        // Returns true when no result holds an error message, including when the result map is
        // empty.
        return true;
    }

    // ==================== 链式执行 ====================

    /**
     * 构建处理链。
     * <p>
     * 处理链必须由子类实现，不同业务场景的差异主要通过处理链体现。
     *
     * @param context 发票上下文（子类可在此构建链时拿到 context）
     * @return 处理链列表
     */
    protected abstract List<IInvoiceService> buildProcessChain(InvoiceContext context);

    /**
     * 链式执行。
     *
     * @param chain 处理链
     */
    protected void executeChain(List<IInvoiceService> chain) {
        // A null or empty chain is a no-op, and the flow then still reaches after-processing.
        if (chain == null || chain.isEmpty()) {
            return;
        }
        for (IInvoiceService service : chain) {
            // Null entries are skipped, so buildProcessChain may return optional steps as null
            // without filtering them out.
            if (service != null) {
                // Each step runs synchronously in list order and its wall-clock time is logged. An
                // exception from process() is not caught here, so the later steps never run.
                long start = System.currentTimeMillis();
                String serviceName = service.getClass().getSimpleName();
                log.info("【发票写入】开始执行：" + serviceName);
                service.process();
                long cost = System.currentTimeMillis() - start;
                log.info("【发票写入】" + serviceName + " 执行结束，耗时：" + cost + "ms");
            }
        }
    }

    // ==================== 后处理（语义方法） ====================

    /**
     * 执行后处理。
     * <p>
     * 后处理不可覆盖，通过三层分离调用子类按需 override 的方法。
     *
     * @param view 表单视图
     * @param context 发票上下文
     */
    private void doAfterProcess(IFormView view, InvoiceContext context) {
        // With no invoice entry BOs in the context nothing happens: no model change, no view
        // refresh and no extension call.
        if (CollectionUtils.isEmpty(context.getInvoiceEntryBOs())) {
            return;
        }
        // 1. 数据更新
        afterProcessUpdateData(view, context);

        // 2. 视图更新
        afterProcessUpdateView(view, context);

        // 3. 扩展服务
        afterProcessExtService(view, context);
    }

    /**
     * hook方法：后处理数据更新，其他业务可以选择空实现。
     *
     * @param view 表单视图
     * @param context 发票上下文
     */
    protected void afterProcessUpdateData(IFormView view, InvoiceContext context) {
        // 单据支持多币别字段时处理
        IDataModel model = view.getModel();
        // Applies only when the bill has an iscurrency property. The flag is set to true when
        // every entry's currency id is null, or every entry's id is 0. So ids {null} or {0} set
        // it, while {5}, {1, 2} and the two-member mix {null, 0} leave it as it was. This method
        // never sets it to false.
        if (model.getProperty("iscurrency") != null) {
            Set<Long> invoiceCurrencyIds = context.getInvoiceEntryBOs().stream()
                    .map(InvoiceEntryBO::getInvoiceCurrencyId)
                    .collect(Collectors.toSet());
            if (invoiceCurrencyIds.isEmpty() || (invoiceCurrencyIds.size() == 1
                    && (invoiceCurrencyIds.contains(null) || invoiceCurrencyIds.contains(0L)))) {
                model.setValue("iscurrency", Boolean.TRUE);
            }
        }
    }

    /**
     * hook方法：后处理视图更新，其他业务可以选择空实现。
     *
     * @param view 表单视图
     * @param context 发票上下文
     */
    protected void afterProcessUpdateView(IFormView view, InvoiceContext context) {
        // The validation summary and collapse state are refreshed before updateView, so the
        // invoiceitementry entry is redrawn with both applied.
        InvoiceProcessUtil.updateInvoiceValidateSummary(view);
        InvoiceHelper.setInvoiceContainCollapse(view);
        view.updateView("invoiceitementry");
    }

    /**
     * 后处理扩展服务。
     *
     * @param view 表单视图
     * @param context 发票上下文
     */
    private void afterProcessExtService(IFormView view, InvoiceContext context) {
        // The extension service is optional. When the factory returns none, after-processing ends
        // with the view update.
        IAfterProcessExtService afterService = InvoiceServiceFactory.getSingletonService(
                IAfterProcessExtService.class);
        if (afterService != null) {
            afterService.afterProcess(view, context);
        }
    }

    // ==================== 配置构建 ====================

    /**
     * 构建 InvoiceConfig 配置对象。
     *
     * @param context 发票上下文
     * @param view 表单视图
     */
    protected void buildInvoiceConfig(InvoiceContext context, IFormView view) {
        // Fills, in place, the InvoiceConfig the context already holds. Values that depend on the
        // bill come from the BillDataProvider and the rest from ErStdConfig. validateInvoiceInfo
        // reads isOutLog from this config, so an override that skips these settings changes its
        // logging.
        InvoiceConfig invoiceConfig = context.getInvoiceConfig();
        invoiceConfig.setOrgOffset(billDataProvider.isOrgOffset(view));
        invoiceConfig.setImportNonDeductionTaxAmount(billDataProvider.isNonOffsetImportTaxAmount(view));
        invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
        invoiceConfig.setExpenseDateValue(ErStdConfig.getExpenseDateValue());
        invoiceConfig.setUseExpenseDate(billDataProvider.isUseExpenseDate());
        invoiceConfig.setInvoiceCurrencyId(billDataProvider.getInvoiceCurrency(view));
        invoiceConfig.setMustRelateExpenseItem(ErStdConfig.getInvoiceMustWithExpense());
        invoiceConfig.setPreciseMatch(ErStdConfig.getInvoiceAutoMappingItem());
        invoiceConfig.setOutLog(ErStdConfig.getImportInvoiceOutLog());
    }

    // ==================== 处理链子服务创建工厂方法 ====================

    /**
     * 创建去除已导入发票的服务。
     *
     * @param context 发票上下文
     * @param model 数据模型
     * @return 去除发票服务
     */
    protected RemoveInvoiceService createRemoveDuplicateService(InvoiceContext context, IDataModel model) {
        // The create* methods supply the default service for each chain step. This class never
        // calls them itself; subclasses call them while building their chain and may override any
        // one to swap that step.
        return new RemoveDuplicateInvoiceServiceImpl(context, model);
    }

    /**
     * 创建预处理发票的服务。
     *
     * @param context 发票上下文
     * @return 预处理服务
     */
    protected PreHandleInvoiceService createPreHandleService(InvoiceContext context) {
        return new PreHandleInvoiceServiceImpl(context);
    }

    /**
     * 创建发票VO转发票BO的服务。
     *
     * @param context 发票上下文
     * @return VO转BO服务
     */
    protected InvoiceVoToInvoiceBoServiceI createVoToBoService(InvoiceContext context) {
        return new CopyInvoiceVOToInvoiceEntryBOServiceImpl(context);
    }

    /**
     * 创建处理金额冲低的服务。
     *
     * @param context 发票上下文
     * @return 金额冲低服务
     */
    protected OffsetAmountInvoiceServiceImpl createOffsetAmountService(InvoiceContext context) {
        return new OffsetAmountInvoiceServiceImpl(context);
    }

    /**
     * 创建前置创建发票的服务。
     *
     * @param context 发票上下文
     * @return 前置创建服务
     */
    protected BeforeCreateInvoiceService createBeforeCreateInvoiceService(InvoiceContext context) {
        // The default before-create step is a do-nothing implementation.
        return new BeforeCreateInvoiceDoNothingImpl(context);
    }

    /**
     * 创建创建发票分录的服务。
     *
     * @param context 发票上下文
     * @param model 数据模型
     * @return 创建发票服务
     */
    protected CreateInvoiceServiceI createInvoiceEntryService(InvoiceContext context, IDataModel model) {
        return new CreateInvoiceEntryServiceImpl(context, model);
    }

    /**
     * 创建导入前置服务。
     *
     * @param context 发票上下文
     * @return 导入前置服务
     */
    protected BeforeImportInvoiceService createBeforeImportService(InvoiceContext context) {
        // Defaults to a no-op service; override to supply a real step.
        return new DoNothingImpl(context);
    }

    /**
     * 创建费用项目映射服务。
     *
     * @param context 发票上下文
     * @param dataEntity 单据数据实体
     * @return 映射服务
     */
    protected MappingItemServiceI createMappingItemService(InvoiceContext context, DynamicObject dataEntity) {
        // Mapping works on the bill data entity that the caller passes in.
        return new MappingItemWithOrgInvoiceService(context, dataEntity);
    }

    /**
     * 创建发票合并服务。
     *
     * @param context 发票上下文
     * @param entityName 实体名称
     * @param model 数据模型
     * @return 发票合并服务
     */
    protected MergeInvoiceService createMergeInvoiceService(InvoiceContext context, String entityName, IDataModel model) {
        return new MergeInvoiceServiceImpl(context, entityName, model);
    }

    /**
     * 创建前置创建明细的服务。
     *
     * @param context 发票上下文
     * @return 前置创建明细服务
     */
    protected IInvoiceService createBeforeCreateItemService(InvoiceContext context) {
        // Defaults to the same no-op service as the before-import step.
        return new DoNothingImpl(context);
    }

    /**
     * 创建费用/行程项目创建服务。
     *
     * @param context 发票上下文
     * @return 费用或行程项目创建服务
     */
    protected IInvoiceService createExpenseOrTripItemService(InvoiceContext context) {
        // No-op by default, so expense or trip items are created only when a subclass overrides
        // this.
        return new DoNothingImpl(context);
    }

    /**
     * 创建后置创建费用/行程项目的服务。
     *
     * @param context 发票上下文
     * @return 后置创建费用或行程项目服务
     */
    protected IInvoiceService createAfterCreateExpenseOrTripItemService(InvoiceContext context) {
        // No-op by default; override to add a step after expense or trip items are created.
        return new DoNothingImpl(context);
    }

    // ==================== fastjson 解析器配置 ====================

    /** 发票解析器配置，用于 BigDecimal 安全反序列化 */
    private static final ParserConfig INVOICE_PARSER_CONFIG = new ParserConfig();

    static {
        // Registered once when the class loads. The config is static, so every subclass shares it.
        INVOICE_PARSER_CONFIG.putDeserializer(BigDecimal.class, new ObjectDeserializer() {

            @Override
            public BigDecimal deserialze(DefaultJSONParser defaultJSONParser, Type type, Object fieldName) {
                // The parser reads the next JSON value, and null maps to BigDecimal.ZERO.
                Object value = defaultJSONParser.parse();
                if (value == null) {
                    return BigDecimal.ZERO;
                }
                try {
                    // Non-null values go through their string form. A number 12.5 or a string
                    // "12.50" becomes an exact decimal, while "abc" throws and becomes
                    // BigDecimal.ZERO, so one bad amount never fails the whole parse.
                    return (new BigDecimal(String.valueOf(value)));
                } catch (Exception e) {
                    return BigDecimal.ZERO;
                }
            }

            @Override
            public int getFastMatchToken() {
                return 0;
            }
        });
    }

    /**
     * 获取发票解析器配置。
     *
     * @return ParserConfig
     */
    protected static ParserConfig getInvoiceParserConfig() {
        // Returns the shared instance, so any deserializer put on it affects every caller.
        return INVOICE_PARSER_CONFIG;
    }

    // ==================== 辅助方法 ====================

    /**
     * 获取 DataModelProxy。
     *
     * @param view 表单视图
     * @return DataModelProxy
     */
    private DataModelProxy getModel(IFormView view) {
        // A new proxy is created on each call, wrapping the view's current model.
        return new DataModelProxy(view.getModel());
    }
}
