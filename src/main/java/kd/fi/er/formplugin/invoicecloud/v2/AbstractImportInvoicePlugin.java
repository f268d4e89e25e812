package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.BeforeCreateInvoiceDoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice.BeforeCreateInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceContextHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceProcessCallback;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceCurrencyValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceTypeValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * The base of the v2 invoice import plugins of a bill. A person picks invoices on the invoice cloud's page; when the
 * page closes (with the action id the plugin opened it under) the picked batches' serial numbers are read, the
 * invoice cloud is asked for their invoices, and executeProcess runs them through the plugin's chain of import steps
 * (processInvoiceVO registers them: remove duplicates, pre-handle, copy to entry rows, offset amounts, ..., create
 * the invoice rows). A step that reports an error stops the chain and the person is told.
 */
public abstract class AbstractImportInvoicePlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(AbstractImportInvoicePlugin.class);

    /** The page cache key under which the key of the control that started the import is kept. */
    protected static final String CLICK_KEY = "clickKey";

    private final List<IInvoiceService> processServices = new ArrayList<>();

    /** Whether the last executeProcess ran all its checks and steps. */
    private boolean processCompleted;

    private IFormView extView;

    private final Map<String, String> queryInvoiceMap = new LinkedHashMap<>();

    /** The action id the invoice cloud's page is opened (and closes) under. */
    protected String getCloseCallBackKey() {
        return "importinvoice";
    }

    /** A second action id that also brings invoices back (the billing pool's). */
    protected String getAnotherCloseCallBackKey() {
        return "importbilling";
    }

    /** The key of the control that starts the import. */
    protected String getClickKey() {
        String clickKey = getPageCache().get(CLICK_KEY);
        return StringUtils.isBlank(clickKey) ? getCloseCallBackKey() : clickKey;
    }

    /** Keeps the key of the control that started the import. */
    public void setClickKey(String clickKey) {
        getPageCache().put(CLICK_KEY, clickKey);
    }

    /** The action id the invoice cloud's page closes under: the key of the control that opened it. */
    public String getSelectInvoiceCallBackKey() {
        String clickKey = getPageCache().get(CLICK_KEY);
        return StringUtils.isBlank(clickKey) ? getCloseCallBackKey() : clickKey;
    }

    /** The view whose bill the invoices go onto: the view itself unless another was set. */
    public IFormView getExtView() {
        return extView == null ? getView() : extView;
    }

    /** Runs the plugin over a view without hanging it on the view's model (an import started from elsewhere). */
    public void setViewNoModelListener(IFormView view) {
        setView(view);
        this.extView = view;
    }

    /** The field of the bill that holds the company bearing the cost. */
    protected String getCostCompanyKey() {
        return "costcompany";
    }

    /**
     * The company bearing the cost of the bill on the extended view, the invoice cloud's organization (null while it
     * is not filled in); a bill without such a field takes its company.
     */
    public DynamicObject getCostCompanyDO() {
        DynamicObject dataEntity = getExtView().getModel().getDataEntity(true);
        if (dataEntity.getDynamicObjectType().getProperty(getCostCompanyKey()) != null) {
            return dataEntity.getDynamicObject(getCostCompanyKey());
        }
        return getCompany(dataEntity);
    }

    /** The bill's company, for a bill that has no cost-bearing company. */
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        if (dataEntity.getDynamicObjectType().getProperty("company") == null) {
            return null;
        }
        return dataEntity.getDynamicObject("company");
    }

    /** The tax number of the company bearing the cost. */
    public String getTaxRegNum() {
        DynamicObject costCompany = getCostCompanyDO();
        return costCompany == null ? "" : KingdeeInvoiceCloudConfig.getTaxRegNum(ErCommonUtils.getPk(costCompany));
    }

    /** The currency of the bill's invoices: the invoice currency of the company bearing the cost. */
    public Long getInvoiceCurrency() {
        return KingdeeInvoiceCloudConfig.getInvoiceCurrency(getExtView().getModel().getDataEntity(true));
    }

    /** The plugin's name as the invoice cloud knows it: its class. */
    @Override
    public String getPluginName() {
        return getClass().getName();
    }

    /** The serial numbers of a query on its way, by their key. */
    public Map<String, String> getQueryInvoiceMap() {
        return queryInvoiceMap;
    }

    /** Whether the page is a PC page (not a phone's). */
    public boolean isPc() {
        return !(getView() instanceof IMobileView);
    }

    /** Whether the imported invoices are matched to expense items automatically. */
    protected boolean isInvoiceMapExpenseItem() {
        return ErStdConfig.getInvoiceAutoMappingItem();
    }

    /** Whether the import supplements invoices of rows already on the bill. */
    protected boolean isInvoiceSupplement() {
        return false;
    }

    /** Whether the expense rows take the invoice's date as their expense date. */
    protected boolean isUseExpenseDate() {
        return false;
    }

    /** The chain of steps of one import; processInvoiceVO adds to it. */
    public void addProcessServices(IInvoiceService... services) {
        processServices.addAll(Arrays.asList(services));
    }

    /** Registers the import's steps, in order, with addProcessServices. */
    public abstract void processInvoiceVO(InvoiceContext invoiceContext);

    /** The invoice cloud's page closed: the picked batches are imported. */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (!StringUtils.equalsAny(actionId, getCloseCallBackKey(), getAnotherCloseCallBackKey(), getPageCache().get(CLICK_KEY))
                || event.getReturnData() == null) {
            return;
        }
        List<String> serialNos = getSerialNos(event.getReturnData());
        if (serialNos.isEmpty()) {
            return;
        }
        executeProcess(queryInvoices(serialNos));
    }

    /** The serial numbers a closed page returned: its "msg" (comma separated), or the list or text itself. */
    protected List<String> getSerialNos(Object returnData) {
        Object value = returnData;
        if (returnData instanceof Map) {
            value = ((Map<?, ?>) returnData).get("msg");
        }
        List<String> serialNos = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Object serialNo : (Iterable<?>) value) {
                if (serialNo != null && StringUtils.isNotBlank(serialNo.toString())) {
                    serialNos.add(serialNo.toString().trim());
                }
            }
        } else if (value != null) {
            for (String serialNo : value.toString().split(",")) {
                if (StringUtils.isNotBlank(serialNo)) {
                    serialNos.add(serialNo.trim());
                }
            }
        }
        return serialNos;
    }

    /** Asks the invoice cloud for the invoices of the given batches, for the company bearing the cost. */
    protected List<InvoiceVO> queryInvoices(List<String> serialNos) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("serialNos", new LinkedHashSet<>(serialNos));
        param.put("invoiceOrgId", ErCommonUtils.getPk(getCostCompanyDO()));
        param.put("pluginName", getPluginName());
        return InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(getExtView().getModel().getDataEntity(true), param);
    }

    /**
     * Imports the given invoices onto the bill: builds the import's context, lets processInvoiceVO register the
     * steps and runs them in order; the first step that reports an error stops the import and the person is shown
     * its message. After all steps ran the bill and the page are brought up to date.
     */
    public void executeProcess(List<InvoiceVO> invoiceVOs) {
        processCompleted = false;
        if (invoiceVOs == null || invoiceVOs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有获取到发票数据。", "AbstractImportInvoicePlugin_0", "fi-er-formplugin"));
            return;
        }
        InvoiceContext invoiceContext = buildInvoiceContext(invoiceVOs);
        InvoiceProcessCallback callback = InvoiceProcessCallback.current();
        try {
            if (!validate(invoiceContext)) {
                return;
            }
            processServices.clear();
            processInvoiceVO(invoiceContext);
            for (IInvoiceService service : processServices) {
                if (service == null) {
                    continue;
                }
                service.process();
                if (callback != null) {
                    String serviceName = service.getClass().getName();
                    callback.getInvoiceResult().computeIfAbsent(serviceName, name -> {
                        InvoiceProcessResult result = new InvoiceProcessResult();
                        result.setServiceName(name);
                        return result;
                    });
                }
                if (!validateInvoiceInfo(invoiceContext)) {
                    log.info("发票导入在" + service.getClass().getSimpleName() + "中止");
                    return;
                }
            }
        } finally {
            processServices.clear();
            if (callback != null) {
                // the steps' and checks' messages go to the caller that registered for them
                callback.getInvoiceResult().putAll(invoiceContext.getInvoiceResult());
            }
        }
        processCompleted = true;
        loadAfterProcessUpdateData(invoiceContext);
        loadAfterProcessUpdateView();
        updateInvoiceValidateSummary(getView());
    }

    /** The trips a person confirmed, for the import running now (see executeProcess with them). */
    private kd.fi.er.business.travelmatch.model.AITravelRecord aiTravelRecord;

    /**
     * Imports the given invoices as executeProcess does, building the bill's trips from the trips a person confirmed
     * after the AI built them (null: none confirmed yet, the AI's first pass).
     */
    public void executeProcess(List<InvoiceVO> invoiceVOs, kd.fi.er.business.travelmatch.model.AITravelRecord aiTravelRecord) {
        this.aiTravelRecord = aiTravelRecord;
        try {
            executeProcess(invoiceVOs);
        } finally {
            this.aiTravelRecord = null;
        }
    }

    /** The step that builds the bill's trips from the invoices and matches the invoices to them; none by default. */
    protected IInvoiceService getBuildTripAndMatchingInvoiceService(InvoiceContext invoiceContext) {
        return null;
    }

    /** Runs the import's checks (the currencies, the invoice types, then addInvoiceValidators') over the invoices. */
    protected boolean validate(InvoiceContext invoiceContext) {
        List<InvoiceValidator> validators = new ArrayList<>();
        validators.add(new InvoiceCurrencyValidator());
        validators.add(new InvoiceTypeValidator());
        List<InvoiceValidator> others = addInvoiceValidators();
        if (others != null) {
            validators.addAll(others);
        }
        DataModelProxy modelProxy = new DataModelProxy(invoiceContext.getExtView().getModel());
        FormViewProxy viewProxy = new FormViewProxy(invoiceContext.getExtView());
        for (InvoiceValidator validator : validators) {
            validator.validator(viewProxy, modelProxy, invoiceContext);
        }
        return validateInvoiceInfo(invoiceContext);
    }

    /** Further checks of the bill's kind; none by default. */
    protected List<InvoiceValidator> addInvoiceValidators() {
        return new ArrayList<>();
    }

    /** Whether no check or step reported an error; the first error found is shown to the person. */
    private boolean validateInvoiceInfo(InvoiceContext invoiceContext) {
        for (InvoiceProcessResult result : invoiceContext.getInvoiceResult().values()) {
            for (InvoiceProcessMessage message : result.getProcessResult()) {
                if (StringUtils.equalsIgnoreCase("error", message.getLevel())) {
                    invoiceContext.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "发票业务检查不通过，原因：%1$s", "AbstractImportInvoicePlugin_6", "fi-er-formplugin"),
                            message.getMessage()));
                    return false;
                } else if (invoiceContext.getInvoiceConfig().isOutLog()) {
                    log.info(message.getMessage());
                }
            }
        }
        return true;
    }

    /** The context of one import: the invoices, the views, the switches and what is on the bill already. */
    protected InvoiceContext buildInvoiceContext(List<InvoiceVO> invoiceVOs) {
        InvoiceContext invoiceContext = new InvoiceContext();
        invoiceContext.setInvoiceVOs(invoiceVOs);
        invoiceContext.setView(getView());
        invoiceContext.setExtView(getExtView());
        invoiceContext.setImportInvoiceClass(getClass());
        invoiceContext.setCostCompanyId(ErCommonUtils.getPk(getCostCompanyDO()));
        invoiceContext.setCurrentPageInvoiceSerialNos(getCurrentPageInvoiceSerialNos());
        invoiceContext.setExistingInvoiceEntrySnapshot(InvoiceContextHelper.buildInvoiceEntrySnapshot(getExtView().getModel()));
        invoiceContext.setMapExpenseItem(isInvoiceMapExpenseItem());
        invoiceContext.setSupplement(isInvoiceSupplement());
        invoiceContext.setAiTravelRecord(aiTravelRecord);
        invoiceContext.getDbCache().setInvoiceTypeGroup(new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels()));
        buildInvoiceConfig(invoiceContext);
        return invoiceContext;
    }

    /** The import's switches: the company's offset setting, the expense date and the system's invoice options. */
    protected void buildInvoiceConfig(InvoiceContext invoiceContext) {
        Long costCompanyId = ErCommonUtils.getPk(getCostCompanyDO());
        invoiceContext.getInvoiceConfig().setOrgOffset(costCompanyId != null
                && !KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId));
        invoiceContext.getInvoiceConfig().setImportNonDeductionTaxAmount(costCompanyId == null
                || KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId));
        invoiceContext.getInvoiceConfig().setUseExpenseDate(isUseExpenseDate());
        invoiceContext.getInvoiceConfig().setInvoicesCredits(ErStdConfig.getInvoicesCredits());
        invoiceContext.getInvoiceConfig().setMustRelateExpenseItem(ErStdConfig.getInvoiceMustWithExpense());
        invoiceContext.getInvoiceConfig().setOutLog(ErStdConfig.getImportInvoiceOutLog());
        invoiceContext.getInvoiceConfig().setExpenseDateValue(ErStdConfig.getExpenseDateValue());
        invoiceContext.getInvoiceConfig().setInvoiceCurrencyId(getInvoiceCurrency());
    }

    /** The serial numbers of the invoices already on the bill. */
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        Set<String> serialNos = new LinkedHashSet<>();
        if (getExtView().getModel().getProperty("invoiceentry") == null) {
            return serialNos;
        }
        DynamicObjectCollection invoiceEntry = getExtView().getModel().getEntryEntity("invoiceentry");
        for (DynamicObject row : invoiceEntry) {
            if (StringUtils.isNotBlank(row.getString("serialno"))) {
                serialNos.add(row.getString("serialno"));
            }
        }
        return serialNos;
    }

    /** After the steps ran: the bill's values that follow from the new rows. */
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
    }

    /** After the steps ran: the page's controls that follow from the new rows. */
    protected void loadAfterProcessUpdateView() {
        getView().updateView("invoiceentry");
    }

    /** Notes on the bill how many of its invoices are on it (its invoice count), where the bill keeps it. */
    public void updateInvoiceValidateSummary(IFormView view) {
        if (view.getModel().getProperty("invoiceentry") == null || view.getModel().getProperty("invoicecount") == null) {
            return;
        }
        view.getModel().setValue("invoicecount", view.getModel().getEntryRowCount("invoiceentry"));
    }

    /** Shows the invoice cloud's list of the given invoices. */
    public void showInvoiceList(List<String> serialNos) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("serialNos", serialNos);
        param.put("invoiceOrgId", ErCommonUtils.getPk(getCostCompanyDO()));
        param.put("isPc", isPc());
        InvoiceSwitchService.getInstanceService().baseShowInvoiceList(getView(), param);
    }

    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
    }

    public IInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    public IInvoiceService getCopyInvoiceVoToBoServiceImpl(InvoiceContext invoiceContext) {
        return new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext);
    }

    public IInvoiceService getOffsetInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new OffsetAmountInvoiceServiceImpl(invoiceContext);
    }

    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    public BeforeCreateInvoiceService getBeforeCreateInvoiceService(InvoiceContext invoiceContext) {
        return new BeforeCreateInvoiceDoNothingImpl(invoiceContext);
    }

    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
    }

    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateExpenseItemEntryServiceImpl(invoiceContext);
    }

    /** The key of the bill's attachment panel the invoice cloud's attachments go to. */
    public String getAttachmentPanelId() {
        return "attachmentpanel";
    }

    /** The extensions told of the invoices picked on the invoice cloud's page. */
    public kd.bos.extplugin.PluginProxy<kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice> getAfterSelectInvoicePluginProxy() {
        return kd.bos.extplugin.PluginProxy.create(kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice.class,
                "kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice");
    }

    /**
     * An invoice edited on the invoice cloud's page replaces the bill's invoice row of its old serial number: that
     * row goes and the edited invoice is imported in its place; if the import does not complete, the row comes back.
     */
    public void editInvoice(String oldSerialNo, InvoiceVO invoiceVO) {
        DynamicObjectCollection invoiceEntries = getModel().getEntryEntity("invoiceentry");
        DynamicObject oldRow = null;
        int oldIndex = -1;
        for (int i = 0; i < invoiceEntries.size(); i++) {
            if (StringUtils.equals(invoiceEntries.get(i).getString("serialno"), oldSerialNo)) {
                oldRow = invoiceEntries.get(i);
                oldIndex = i;
                getModel().deleteEntryRow("invoiceentry", i);
                break;
            }
        }
        executeProcess(java.util.Collections.singletonList(invoiceVO));
        if (!processCompleted && oldRow != null) {
            DynamicObjectCollection entries = getModel().getEntryEntity("invoiceentry");
            entries.add(Math.min(oldIndex, entries.size()), oldRow);
            getView().updateView("invoiceentry");
        }
    }
}
