/*
 * Resolves invoices from the external invoice cloud callback, which arrives as a string map. A
 * failed state gives nothing. An isquery value is parsed directly as invoice JSON. Otherwise msg
 * holds comma-separated serial numbers, and those are queried for the cost company before being
 * customized and converted. Edit and attachment callbacks do nothing.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer.callback;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票云回调服务 — 外部发票云实现
 * <ul>
 *   <li>约定返回：{@code state}=0 成功；{@code isquery} 有值时为发票数据JSON；
 *   否则 {@code msg} 为逗号分隔的发票流水号，失败时为失败原因</li>
 *   <li>按流水号查询发票数据：通过 {@code InvoiceSwitchService} 查询</li>
 * </ul>
 */
public class OutSideInvoiceCallBackService implements InvoiceCallBackService {

    private static final Log log = LogFactory.getLog(OutSideInvoiceCallBackService.class);

    @Override
    public List<InvoiceVO> resolveInvoices(DynamicObject dataEntity, Object returnData) {
        // Any payload that is not a Map, including null, gives an empty list.
        if (!(returnData instanceof Map)) {
            log.warn("【外部发票云回调】returnData 类型不是 Map，无法解析");
            return Collections.emptyList();
        }
        // The cast is unchecked, so a non-String value under state, msg or isquery fails only when
        // it is read.
        @SuppressWarnings("unchecked")
        Map<String, String> returnMap = (Map<String, String>) returnData;

        // Only the string "0" counts as success, so a missing state is also treated as a failure,
        // and msg is logged as the reason.
        if (!"0".equals(returnMap.get("state"))) {
            String errorMsg = returnMap.get("msg");
            log.error("【外部发票云回调】返回状态异常：" + errorMsg);
            return Collections.emptyList();
        }

        // 若回调返回了发票数据JSON，则直接解析
        if (returnMap.containsKey("isquery")) {
            // This path returns the parsed list as is, without calling invokeRawDataCustomizer.
            List<InvoiceVO> invoices = JSONArray.parseArray(returnMap.get("isquery"), InvoiceVO.class);
            return invoices == null ? Collections.emptyList() : invoices;
        }

        // Blank msg becomes "", which splits to [""] and is filtered away. For example, "S1,,S2,"
        // splits to S1, "", S2 and yields {S1, S2}. Values are not trimmed, so " S3" keeps its
        // space.
        String serialNosStr = StringUtils.defaultIfBlank(returnMap.get("msg"), "");

        String[] serialNoArr = serialNosStr.split(",");
        Set<String> serialNos = Arrays.stream(serialNoArr)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        if (serialNos.isEmpty()) {
            return Collections.emptyList();
        }

        // 通过返回的流水号查询发票
        try {
            DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
            Map<String, Object> param = new HashMap<>(4);
            param.put("serialNos", serialNos);
            // The query is scoped to the cost company's primary key read from the bill data.
            param.put("invoiceOrgId", ErCommonUtils.getPk(costCompany));
            JSONArray invoiceDataJsonArray = InvoiceSwitchService.getInstanceService()
                    .queryInvoiceJsonArrayBySerialNos(new InvoiceServiceProxyDynamicObject(dataEntity), param);
            // An empty or null query result gives an empty, mutable list.
            if (CollectionUtils.isEmpty(invoiceDataJsonArray)) {
                return new ArrayList<>();
            }
            // Customization runs before conversion, so the customizer sees and may change the raw
            // JSON.
            invoiceDataJsonArray = invokeRawDataCustomizer(dataEntity, invoiceDataJsonArray);
            return invoiceDataJsonArray.toJavaList(InvoiceVO.class);
        } catch (Exception e) {
            log.error("【外部发票云回调】查询发票异常", e);
            return Collections.emptyList();
        }
    }

    /**
     * Edit callbacks from the external cloud are ignored.
     */
    @Override
    public void handleEditInvoice(IFormView view, Object returnData) {
        // OUTSIDE暂无编辑回写逻辑，暂为空实现
    }

    /**
     * Delete-attachment callbacks from the external cloud are ignored.
     */
    @Override
    public void handleDeleteAttachment(IFormView view, Object returnData) {
        // OUTSIDE暂无删除附件逻辑，暂为空实现
    }
}
