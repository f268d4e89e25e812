/*
 * Converts mail records selected in a list into billing pool bills for the current user's
 * cost-bearing company. A toolbar click runs doConvertToPool, which gathers the selected primary
 * keys and resolves the company through getCostCompanyId. It then sends both in one request to
 * MailInvoiceToBillingPoolService, summarises the per-file results, and refreshes the list.
 */
package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.mailinvoice.MailInvoiceToBillingPoolService;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;

/**
 * 邮箱发票工作台 - 列表插件
 * 
 * 功能：
 * 1. 生成账单：选中邮件记录 → 调用 MailInvoiceToBillingPoolService 生成账单
 */
public class MailInvoiceScanListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(MailInvoiceScanListPlugin.class);

    private static final String BTN_CONVERT_TO_POOL = "btn_convert_to_pool";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the button so its clicks reach itemClick.
        this.addItemClickListeners(BTN_CONVERT_TO_POOL);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_CONVERT_TO_POOL.equals(key)) {
            doConvertToPool();
        }
    }

    /**
     * 生成账单：调用 MailInvoiceToBillingPoolService 将选中邮件记录转换为账单
     */
    private void doConvertToPool() {
        // 获取选中的邮件记录
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With nothing selected the user gets a tip and no service call is made.
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一条邮件记录。",
                            "EM-D-408776", "fi-er-formplugin"));
            return;
        }

        // 提取选中记录的主键 ID
        List<Long> mailRecordIds = new ArrayList<>(selectedRows.size());
        // Keys arrive either as Long or as another type; the latter is parsed from its string
        // form, so a key "123" becomes 123L.
        for (ListSelectedRow row : selectedRows) {
            Object pk = row.getPrimaryKeyValue();
            if (pk instanceof Long) {
                mailRecordIds.add((Long) pk);
            } else {
                mailRecordIds.add(Long.valueOf(pk.toString()));
            }
        }

        // 当前用户的费用承担组织
        Long costCompanyId = getCostCompanyId();
        // Null comes from getCostCompanyId on any lookup failure and is treated the same as a zero
        // id: a tip, and no conversion.
        if (costCompanyId == null || costCompanyId == 0L) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无法获取费用承担组织，请检查用户配置。",
                            "EM-D-457437", "fi-er-formplugin"));
            return;
        }

        // 构造请求 DTO
        MailToPoolRequestDTO request = new MailToPoolRequestDTO();
        request.setMailRecordIds(mailRecordIds);
        request.setCostCompanyId(costCompanyId);

        try {
            MailInvoiceToBillingPoolService service = new MailInvoiceToBillingPoolService();
            // Returns one result per processed file, each marked success or failure.
            List<MailToPoolResultDTO> results = service.convertToPool(request);

            // 统计成功/失败数量
            long successCount = results.stream().filter(MailToPoolResultDTO::isSuccess).count();
            // Failures are what remains after the successes, so 5 results with 3 successes give 2
            // failures.
            long failCount = results.size() - successCount;

            if (failCount == 0) {
                this.getView().showSuccessNotification(
                        String.format(ResManager.loadKDString("成功生成 %d 条账单。",
                                "EM-D-367361", "fi-er-formplugin"), successCount));
            } else {
                // 拼接失败详情
                String failDetails = results.stream()
                        .filter(r -> !r.isSuccess())
                        .map(r -> r.getFileName() + ": " + r.getErrorMsg())
                        .collect(Collectors.joining("\n"));
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("成功 %1$d 条，失败 %2$d 条。\n%3$s。",
                                "EM-D-172134", "fi-er-formplugin"), successCount, failCount, failDetails));
            }

            // 刷新列表
            this.getView().invokeOperation("refresh");
        } catch (Exception e) {
            logger.error("生成账单失败", e);
            // The user sees a generic message; the exception details go only to the log.
            this.getView().showErrorNotification(ResManager.loadKDString("生成账单失败，请联系系统管理员。",
                    "EM-D-665615", "fi-er-formplugin"));
        }
    }

    /**
     * 获取当前用户的费用承担组织 ID。
     * 通过 CoreBaseBillServiceHelper.createNewData() 取新单数据中的 costcompany 字段。
     *
     * @return 费用承担组织 ID，获取失败时返回 null
     */
    private Long getCostCompanyId() {
        try {
            // The user id from the request context is parsed to Long, then used to build new-bill
            // data whose costcompany value is the default company.
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
            return (Long) billMap.get("costcompany");
        } catch (Exception e) {
            // Any failure, including a missing context or a non-Long costcompany value, is logged
            // as a warning and reported as null.
            logger.warn("获取费用承担组织失败", e);
            return null;
        }
    }
}
