/*
 * Runs the AI trip-building invoice import on the PC card-grid trip reimbursement. Its toolbar item
 * (ainewimportinvoice) is first checked: every detailed travel invoice on the bill must have a start
 * city, destination city and carrier date. The import itself (quickReim) is gated by the AI expense
 * licence; with it, the bill's invoices are queried again and run through the import chain, which
 * puts them as trip items under the current trip.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.QuickReimEvent;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateNewTripItemEntryServiceImpl;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * AI发票识别行程（PC）
 */
public class ImportInvoiceForNewTripReimPCAiPlugin extends AbstractImportInvoiceNonautoPCPlugin {

    private static final String AI_NEW_IMPORT_INVOICE = "ainewimportinvoice";

    @Override
    protected String getCloseCallBackKey() {
        return AI_NEW_IMPORT_INVOICE;
    }

    @Override
    protected String getAnotherCloseCallBackKey() {
        return AI_NEW_IMPORT_INVOICE;
    }

    @Override
    protected String getClickKey() {
        return AI_NEW_IMPORT_INVOICE;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateNewTripItemEntryServiceImpl(invoiceContext,
                getModel().getEntryCurrentRowIndex("tripentry"));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (AI_NEW_IMPORT_INVOICE.equals(evt.getItemKey()) && !checkNeedInvoiceFields()) {
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (AI_NEW_IMPORT_INVOICE.equals(evt.getItemKey())) {
            quickReim(new QuickReimEvent(AI_NEW_IMPORT_INVOICE));
        }
    }

    /**
     * The invoice pages of the bill (and the click key they leave in the page cache) belong to the bill's import
     * plugin; only a page closing under this plugin's own key imports here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (AI_NEW_IMPORT_INVOICE.equals(event.getActionId())) {
            super.closedCallBack(event);
        }
    }

    /** Builds the trips from the bill's invoices; without the AI expense licence nothing is done. */
    public void quickReim(QuickReimEvent event) {
        LicenseCheckResult checkResult = ErAIUtils.hasErAILicense();
        if (!checkResult.getHasLicense()) {
            return;
        }
        List<String> serialNos = getModel().getEntryEntity("invoiceentry").stream()
                .map(v -> v.getString("serialno")).filter(StringUtils::isNotBlank).distinct()
                .collect(Collectors.toList());
        List<InvoiceVO> invoiceVOs = serialNos.isEmpty() ? new ArrayList<>() : queryInvoices(serialNos);
        executeProcess(invoiceVOs);
        getView().updateView("tripentry");
    }

    /** Every detailed travel invoice on the bill has its start city, destination city and carrier date. */
    private boolean checkNeedInvoiceFields() {
        String message = ResManager.loadKDString("大交通发票（%1$s）的“出发城市”、“目的城市”及“乘车/机日期”影响系统自动生成行程信息的准确性，不能为空，请补齐。", "ER-D-237726", "fi-er-formplugin", new Object[0]);
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadDetailedTravelInvoiceTypes();
        Set<String> names = new LinkedHashSet<>();
        for (InvoiceTypeModel model : InvoiceTypeUtils.loadInvoiceModels()) {
            if (vehicleInvoiceTypes.contains(model.getNumber())) {
                names.add(model.getName());
            }
        }
        for (DynamicObject invoiceEntity : getModel().getEntryEntity("invoiceentry")) {
            String invoiceType = invoiceEntity.getString("invoicetype.number");
            if (vehicleInvoiceTypes.contains(invoiceType) && (StringUtils.isEmpty(invoiceEntity.getString("istartcity"))
                    || StringUtils.isEmpty(invoiceEntity.getString("idestcity")) || invoiceEntity.getDate("carrierdate") == null)) {
                getView().showTipNotification(String.format(message, String.join("、", names)));
                return false;
            }
        }
        return true;
    }
}
