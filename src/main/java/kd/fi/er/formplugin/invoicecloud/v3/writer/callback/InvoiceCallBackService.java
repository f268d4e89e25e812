/*
 * Defines how invoice-cloud callback data is turned into invoice objects and how edit and
 * delete-attachment callbacks are handled. Implementations differ by callback format. The shared
 * default method passes parsed invoice JSON through an optional customization service before
 * conversion.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer.callback;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.service.IInvoiceRawDataCustomizeService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票云回调服务接口
 * <p>通过策略模式区分外部发票云和星瀚的回调处理逻辑：
 * <ul>
 *   <li>{@code OUTSIDE_SERVICE} — 解析回调返回的发票JSON，或按发票流水号查询发票</li>
 *   <li>{@code XH_SERVICE} — 解析星瀚回调返回的发票数据</li>
 * </ul>
 */
public interface InvoiceCallBackService {

    /**
     * Converts the raw callback payload into invoices. Implementations return an empty list rather
     * than null when nothing can be parsed.
     */
    List<InvoiceVO> resolveInvoices(DynamicObject dataEntity, Object returnData);

    /**
     * 处理编辑后发票回调
     *
     * @param view       视图
     * @param returnData 回调返回数据
     */
    void handleEditInvoice(IFormView view, Object returnData);

    /**
     * 处理删除关联附件回调
     *
     * @param view       视图
     * @param returnData 回调返回数据
     */
    void handleDeleteAttachment(IFormView view, Object returnData);

    /**
     * 调用发票原始数据二开资源（IInvoiceRawDataCustomizeService）
     * <p>未配置二开资源或执行异常时直接返回原数据不做处理</p>
     *
     * @param dataEntity       业务单据数据
     * @param invoiceJsonArray 解析后的发票JSON数组
     * @return 二开处理后的发票JSON数组（未配置时直接返回原数据）
     */
    default JSONArray invokeRawDataCustomizer(DynamicObject dataEntity, JSONArray invoiceJsonArray) {
        Log log = LogFactory.getLog(InvoiceCallBackService.class);
        try {
            // The customization service is looked up on every call, so its presence is checked
            // each time.
            IInvoiceRawDataCustomizeService customizer = (IInvoiceRawDataCustomizeService) InvoiceServiceFactory
                    .getSingletonService(IInvoiceRawDataCustomizeService.class);
            // With no customizer configured, the array is returned unchanged.
            if (customizer == null) {
                return invoiceJsonArray;
            }
            return customizer.customizeRawData(dataEntity, invoiceJsonArray);
        } catch (Exception e) {
            log.info("【发票原始数据二开】未配置IInvoiceRawDataCustomizeService或执行异常，跳过", e);
            return invoiceJsonArray;
        }
    }
}
