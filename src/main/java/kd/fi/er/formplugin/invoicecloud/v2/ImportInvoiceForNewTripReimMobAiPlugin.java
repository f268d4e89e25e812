/*
 * Runs the AI trip-building invoice import on the mobile reimbursement form. A toolbar click is
 * first checked: every travel invoice must have a start city, destination city and carrier date.
 * If any attachment is still being recognised and OCR is on, a progress form is shown first, and
 * its close resumes the import. The import runs executeProcess with the form's current invoices.
 * It then either opens a trip confirmation form or refreshes the trip entry on the client. When
 * the confirmation form closes, the import is rerun with the trip records returned through the
 * page cache.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceQuickReimService;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.QuickReimEvent;
import kd.fi.er.business.invoicecloud.v2.service.impl.BuildTripAndMatchingInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.TripReimburseInterBeforeImportServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripAndItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceExpenseMapServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.CompositeMappingItemService;
import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * AI发票识别行程
 */
public class ImportInvoiceForNewTripReimMobAiPlugin extends AbstractImportInvoiceNewForReimMobPlugin implements IInvoiceQuickReimService {

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Trip rows already on the form choose the trip-specific pre-import step; an empty trip
        // entry needs no preparation.
        IDataModel model = invoiceContext.getView().getModel();
        int tripSize = model.getEntryRowCount("tripentry");
        if (tripSize > 0) {
            return new TripReimburseInterBeforeImportServiceImpl(invoiceContext);
        } else {
            return new DoNothingImpl(invoiceContext);
        }

    }


    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceExpenseMapServiceImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateTripAndItemEntryServiceImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // The mapping service gets this form's data entity as well as the context, so mapping
        // reads the bill currently being edited.
        return new CompositeMappingItemService(invoiceContext, this.getModel().getDataEntity(true));
    }

    @Override
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        // Returns an empty set, so no invoice is treated as already present on this page.
        return new HashSet<>(0);
    }

    @Override
    protected IInvoiceService getBuildTripAndMatchingInvoiceService(InvoiceContext invoiceContext) {
        return new BuildTripAndMatchingInvoiceService(invoiceContext);
    }

    @Override
    protected String getCloseCallBackKey() {
        // This one key serves three purposes: the toolbar item key, the close-callback id of the
        // confirmation form, and the action id tested in closedCallBack.
        return "ainewimportinvoice";
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (getCloseCallBackKey().equals(evt.getItemKey())) {
            // Cancelling here stops itemClick from running for this item, so an incomplete travel
            // invoice never reaches the import.
            boolean needInvoiceFields = this.checkNeedInvoiceFields();
            if (!needInvoiceFields) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (getCloseCallBackKey().equals(evt.getItemKey())) {
            // 先看一下附件中是否有识别中的
            // 先看看是否有识别中的票据
            IDataModel model = this.getModel();
            DynamicObjectCollection colls = model.getEntryEntity("invoiceattachinfo");
            boolean isNeedProgress = false;
            Set<String> taskids = null;
            if (colls.size() > 0) {
                // An ocrstatus of "0" marks an attachment still under recognition, and its task id
                // is collected. Rows with a null status are skipped by the explicit null check.
                taskids = colls.stream().filter(s -> s.getString("ocrstatus") != null && s.getString("ocrstatus").equals("0")).map(s -> s.getString("taskid")).collect(Collectors.toSet());
                if (taskids != null && taskids.size() > 0) {
                    isNeedProgress = true;
                }
            }
            // The progress form is shown only when OCR is enabled. Otherwise the import runs at
            // once, even if some attachments are still pending.
            if (isNeedProgress && ErStdConfig.getEnableOcr()) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", "er_attrprogressbar");
                paramMap.put("showType", ShowType.Modal);
                paramMap.put("needCallBack", Boolean.TRUE);
                // No import happens here. It is resumed from closedCallBack when the progress form
                // closes with the action id er_attrprogressbar.
                ShowPageUtils.showWebForm(paramMap, this);
            } else {
                //执行快捷操作
                quickReim(new QuickReimEvent(getCloseCallBackKey()));
            }
        }

    }

    @Override
    public void quickReim(QuickReimEvent event) {
        executeAINewImportInvoice();
    }

    /**
     * AI发票识别行程
     */
    private void executeAINewImportInvoice() {
        LicenseCheckResult checkResult = ErAIUtils.hasErAILicense();
        // Without the AI license the method returns silently: nothing is imported and no form is
        // opened.
        if (!checkResult.getHasLicense()) {
            return;
        }
        List<InvoiceVO> invoiceVOS = this.getCurrModelALlInvoiceVOs();
        // A null result means the invoice entry had no serial numbers. An empty list is passed
        // instead so executeProcess still runs.
        if (invoiceVOS == null) {
            invoiceVOS = new ArrayList<>();
        }
        // The null second argument means no confirmed AI trip records yet. This is the first pass,
        // before the user has confirmed trips.
        this.executeProcess(invoiceVOS, null);
        // The flag is read after executeProcess and removed once read, so a stale value cannot
        // trigger the confirmation form on a later run.
        String trips = this.getView().getPageCache().get("AITRIPCONFIRM");
        if (StringUtils.isNotBlank(trips)) {
            this.getView().getPageCache().remove("AITRIPCONFIRM");
        }
        // Only the exact value "need" opens the confirmation form; any other or missing value just
        // refreshes the trip entry on the client.
        if ("need".equals(trips)) {
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("er_aitripconfirm_mb");
            // Registering the close callback with getCloseCallBackKey() routes the form's closing
            // back into closedCallBack's first branch.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, getCloseCallBackKey()));
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().addClientCallBack("initTripEntry");
        }
    }

    /**
     * Looks up the full invoice records for the serial numbers in the invoice entry, scoped to the
     * cost company. It returns null rather than an empty list when the entry holds no serial
     * numbers. Repeated serial numbers collapse into one because they are gathered in a set.
     */
    private List<InvoiceVO> getCurrModelALlInvoiceVOs() {
        List<InvoiceVO> invoiceVOS = null;
        try {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
            DynamicObjectCollection invoiceentry = this.getModel().getEntryEntity("invoiceentry");
            Set<String> serialNos = invoiceentry.stream().map(v -> v.getString("serialno")).collect(Collectors.toSet());
            if (!serialNos.isEmpty()) {
                param.put("serialNos", serialNos);
                param.put("invoiceOrgId", ErCommonUtils.getPk(this.getCostCompanyDO()));
                invoiceVOS = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(null, param);

            }
        } catch (InvoiceCloudException e) {
            // The checked invoice-cloud failure is rethrown unchecked, so it ends the current
            // event handler.
            throw new RuntimeException(e);
        }
        return invoiceVOS;
    }

    private boolean checkNeedInvoiceFields() {
        // %1$s receives the travel invoice type names joined by "、". For example, types named A
        // and B give "A、B" in the message.
        String message = ResManager.loadKDString("大交通发票（%1$s）的“出发城市”、“目的城市”及“乘车/机日期”影响系统自动生成行程信息的准确性，不能为空，请补齐。", "ER-D-237726", "fi-er-formplugin", new Object[0]);
        ResManager.loadKDString("或", "ER-D-000103", "fi-er-formplugin", new Object[0]);
        InvoiceTypeGroup invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        Set<String> vehicleInvoiceTypes = invoiceTypeGroup.loadDetailedTravelInvoiceTypes();
        List<InvoiceTypeModel> invoiceTypeModels = invoiceTypeGroup.loadDetailedTravelInvoiceTypeModels();
        String vehicleInvoiceName = invoiceTypeModels.stream().map(InvoiceTypeModel::getName).collect(Collectors.joining("、"));
        DynamicObjectCollection invoiceEntry = this.getModel().getEntryEntity("invoiceentry");

        // The scan stops at the first travel invoice with a blank start city, blank destination
        // city or null carrier date. It shows one tip and returns false; invoices of other types
        // are never checked.
        for (DynamicObject invoiceEntity : invoiceEntry) {
            String invoiceType = invoiceEntity.getString("invoicetype.number");
            if (vehicleInvoiceTypes.contains(invoiceType) && (StringUtils.isEmpty(invoiceEntity.getString("istartcity")) || StringUtils.isEmpty(invoiceEntity.getString("idestcity")) || invoiceEntity.getDate("carrierdate") == null)) {
                this.getView().showTipNotification(String.format(message, vehicleInvoiceName));
                return false;
            }
        }

        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The parent handler always runs first, so callbacks the base plugin handles are not lost.
        super.closedCallBack(closedCallBackEvent);
        if (getCloseCallBackKey().equals(closedCallBackEvent.getActionId())) {
            String aitriprecords = this.getView().getPageCache().get("AITRIPRECORDS");
            // If nothing was stored under AITRIPRECORDS, closing the confirmation form does
            // nothing, so no second import runs.
            if (StringUtils.isNotBlank(aitriprecords)) {
                this.getView().getPageCache().remove("AITRIPRECORDS");
                // The cached JSON is parsed into a TravelRecordMap and wrapped in an
                // AITravelRecord. The second executeProcess then builds trips from the user's
                // confirmed records instead of the null used on the first pass.
                TravelRecordMap travelRecordMap = JSON.parseObject(aitriprecords, TravelRecordMap.class);
                List<InvoiceVO> invoiceVOS = this.getCurrModelALlInvoiceVOs();
                if (invoiceVOS == null) {
                    invoiceVOS = new ArrayList<>();
                }
                AITravelRecord aiTravelRecord = new AITravelRecord();
                aiTravelRecord.setTravelRecordMap(travelRecordMap);
                // 执行导入操作
                this.executeProcess(invoiceVOS, aiTravelRecord);
                //刷新界面
                this.getView().addClientCallBack("initTripEntry");
            }
        } else if ("er_attrprogressbar".equals(closedCallBackEvent.getActionId())) {
            // Closing the progress form resumes the import. quickReim ignores the event key and
            // always runs the same AI import.
            quickReim(new QuickReimEvent("er_attrprogressbar"));
        }


    }
}
