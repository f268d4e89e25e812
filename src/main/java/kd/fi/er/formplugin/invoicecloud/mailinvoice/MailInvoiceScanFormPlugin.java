/*
 * Drives a mail invoice bill form: it scans a chosen mailbox for candidate invoice mails, shows
 * one stored mail's full text, and opens the linked billing pool bill from a hyperlink in the
 * invoice file grid. Toolbar clicks reach itemClick, which sends them to doScan or
 * doViewMailContent; both read header or entry fields from the bound model and call the shared
 * MailInvoiceService. Hyperlink clicks are received only because registerListener attaches this
 * plugin to the grid. The scan reports only how many candidates were found; it writes nothing back
 * to the model.
 */
package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.mailinvoice.MailInvoiceService;
import kd.fi.er.common.mailinvoice.dto.MailCandidateDTO;
import kd.fi.er.common.mailinvoice.dto.MailScanRequestDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 邮箱发票单 - 单据表单插件
 * 
 * 功能：
 * 1. 邮件抓取（按时间段 + 指定邮箱）
 * 2. 查看邮件全文
 * 3. 入池单号超链接跳转
 */
public class MailInvoiceScanFormPlugin extends AbstractBillPlugIn 
        implements MailInvoiceFormAware, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(MailInvoiceScanFormPlugin.class);
    /**
     * One service instance per plugin, used by both the scan and the view-content actions.
     */
    private final MailInvoiceService mailInvoiceService = new MailInvoiceService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid may be absent from the form layout, so the listener is attached only when the
        // control exists; otherwise hyperLinkClick never fires.
        if (getControl("invoicefileentry") != null) {
            EntryGrid entryGrid = (EntryGrid) getControl("invoicefileentry");
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the base binding so initNewData sees the model already filled with the bill's
        // data.
        initNewData(this.getModel());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys other than the two buttons fall through to default and do nothing here, since the
        // base class has already handled the event.
        switch (key) {
            case "btn_scan":
                doScan();
                break;
            case "btn_view_content":
                doViewMailContent();
                break;
            default:
                break;
        }
    }

    /**
     * 超链接单击事件：点击入池单号查看对应的账单池单据
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        
        // 处理入池单号超链接跳转
        if ("billingpoolno".equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            // The visible pool number and the hidden pool id sit on the same row, so the clicked
            // row index selects the matching id.
            Long poolId = (Long) this.getModel().getValue("billingpoolid", rowIndex);
            // A null or zero id stops the jump without a message.
            if (poolId == null || poolId == 0L) {
                return;
            }
            IFormView view = this.getView();
            BillingPoolUtils.viewBillingPoolBill(view, poolId);
        }
    }

    // ---- 邮件抓取 ----

    private void doScan() {
        // A mailbox must be chosen before scanning; without one the user gets a tip and no request
        // is built.
        Object configIdObj = this.getModel().getValue("emailconfigid");
        if (configIdObj == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择邮箱。",
                            "EM-D-564878", "fi-er-formplugin"));
            return;
        }

        MailScanRequestDTO request = new MailScanRequestDTO();
        // The config id is sent as its string form, whatever type the model returns.
        request.setEmailConfigId(configIdObj.toString());

        Object dateFromObj = this.getModel().getValue("datefrom");
        Object dateToObj = this.getModel().getValue("dateto");
        // Each date bound is optional; an empty bound is left unset on the request rather than
        // sent as an empty string.
        if (dateFromObj != null) request.setDateFrom(dateFromObj.toString());
        if (dateToObj != null) request.setDateTo(dateToObj.toString());

        Object fullScanObj = this.getModel().getValue("fullscan");
        // Boolean.TRUE.equals turns a null or non-Boolean value into false, so an unset checkbox
        // means a normal scan.
        request.setFullScan(Boolean.TRUE.equals(fullScanObj));

        try {
            this.getView().showTipNotification(
                    ResManager.loadKDString("正在扫描邮箱，请稍候...",
                            "EM-D-525857", "fi-er-formplugin"));
            // The progress tip goes out before this call, which blocks until the scan returns; any
            // exception lands in the catch below and shows its raw message.
            List<MailCandidateDTO> candidates = mailInvoiceService.scanMailbox(request);
            // An empty list ends with a hint to widen the date range, not a success message; for
            // example, 3 candidates give a success notice with the number 3.
            if (candidates.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选时间范围内未发现发票邮件，建议扩大时间范围。",
                                "EM-D-837775", "fi-er-formplugin"));
                return;
            }
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("发现 %d 封候选发票邮件。",
                            "EM-D-075030", "fi-er-formplugin"), candidates.size()));
        } catch (Exception e) {
            logger.error("Scan failed", e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    // ---- 查看邮件全文 ----

    /**
     * 查看邮件全文：显示选中邮件的完整文本内容
     */
    private void doViewMailContent() {
        // A negative index means no current row in entryentity.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (rowIndex < 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中一条邮件记录。",
                            "EM-D-589230", "fi-er-formplugin"));
            return;
        }

        // A selected row without a mail record id gets the same tip as no selection.
        Object mailRecordIdObj = this.getModel().getValue("mailrecordid", rowIndex);
        if (mailRecordIdObj == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中一条邮件记录。",
                            "EM-D-589230", "fi-er-formplugin"));
            return;
        }

        Long mailRecordId;
        try {
            // The id is parsed from its string form, so a Long or a numeric string both work, and
            // anything else shows an invalid-id tip.
            mailRecordId = Long.valueOf(mailRecordIdObj.toString());
        } catch (NumberFormatException e) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("邮件记录ID无效。",
                            "EM-D-589231", "fi-er-formplugin"));
            return;
        }

        try {
            java.util.Map<String, Object> content = mailInvoiceService.fetchMailContent(mailRecordId);

            // 构建展示内容（使用已国际化的标签前缀）
            StringBuilder sb = new StringBuilder();
            // Missing keys fall back to empty strings, so the popup always shows all three labels
            // even when the service returns partial content.
            String subject = (String) content.getOrDefault("subject", "");
            String from = (String) content.getOrDefault("from", "");
            // The date is read with toString because its stored type may not be String, and a null
            // date becomes an empty string.
            String date = content.get("date") != null ? content.get("date").toString() : "";
            String bodyText = (String) content.getOrDefault("bodyText", "");

            sb.append(ResManager.loadKDString("主题：", "EM-D-589233", "fi-er-formplugin"))
                    .append(subject).append("\n");
            sb.append(ResManager.loadKDString("发件人：", "EM-D-589234", "fi-er-formplugin"))
                    .append(from).append("\n");
            sb.append(ResManager.loadKDString("日期：", "EM-D-589235", "fi-er-formplugin"))
                    .append(date).append("\n\n");
            sb.append(bodyText);

            // 弹窗展示邮件全文
            this.getView().showMessage(sb.toString());
        } catch (Exception e) {
            logger.error("View mail content failed, recordId={}", mailRecordId, e);
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("查看邮件内容失败：%s",
                            "EM-D-589236", "fi-er-formplugin"), e.getMessage()));
        }
    }


    // ---- 工具方法 ----

    /**
     * 设置表单状态
     */
    private void setFormStatus() {
        IFormView view = this.getView();
        // The cast assumes the form was opened as a bill; the status is later written to both the
        // view and this show parameter.
        BillShowParameter showParameter = (BillShowParameter) view.getFormShowParameter();
        IDataModel model = view.getModel();
        
        // Forms without a processstatus field are left in their current status.
        IDataEntityProperty property = model.getProperty("processstatus");
        if (property == null) {
            return;
        }
        
        // A new bill keeps its add-new status regardless of any process status value.
        if (BillOperationStatus.ADDNEW.equals(showParameter.getBillStatus())) {
            return;
        }
        
        String processStatus = (String) model.getValue("processstatus");
        // A blank status leaves the bill status as it is.
        if (StringUtils.isBlank(processStatus)) {
            return;
        }
        
        // 根据处理状态设置单据状态：0/1 编辑，3/4/5 审核，-1 查看
        switch (processStatus) {
            case "0":
            case "1":
                ((IBillView) view).setBillStatus(BillOperationStatus.EDIT);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
                break;
            case "3":
            case "4":
            case "5":
                ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
                showParameter.setBillStatus(BillOperationStatus.AUDIT);
                break;
            case "-1":
                ((IBillView) view).setBillStatus(BillOperationStatus.VIEW);
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                break;
        }
        // The show parameter is cached even when the status matched no case, such as "2", so the
        // cached copy always matches the in-memory one.
        view.cacheFormShowParameter();
    }
}
