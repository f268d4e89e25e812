/*
 * PC variant of the invoice cloud page. It turns a select or message callback into a success
 * result for the opener, taking the serial numbers from serialNo or, failing that, from
 * option.data.invoiceSerialNos. When the user closes an import page before any result exists, it
 * may ask for confirmation, using a page-cache flag and a confirm callback to let the second close
 * through. It also keeps deprecated helpers that build a signed socket URL.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * The type Invoice cloud page plugin pc.
 */
public class InvoiceCloudPagePlugin_pc extends InvoiceCloudPagePlugin {

    private static final Log log = LogFactory.getLog(InvoiceCloudPagePlugin_pc.class);

    /**
     * On success it writes state 0 to both the result map and the page cache before closing, so
     * beforeClosed sees a non-blank state and skips the confirmation. On failure nothing is
     * returned and the page stays open.
     */
    @Override
    protected void handleInvoiceData(String msg) {
        EditInvoiceReturnDataVO returnDataVO = JSON.parseObject(msg, EditInvoiceReturnDataVO.class);
        if (!returnDataVO.getSuccess()) {
            this.getView().showErrorNotification(ResManager.loadKDString("发票云返回数据格式异常，请联系管理员。",
                    "InvoiceCloudPagePlugin_pc_0", "fi-er-formplugin", new Object[0]));
        } else {
            final Map<String, String> returnMap = new HashMap<>();
            returnMap.put(STATE, "0");
            String serialNo = returnDataVO.getSerialNo();
            // Falls back to option only when serialNo is null or empty; for example, option
            // {"data":{"invoiceSerialNos":"A,B"}} yields "A,B" as the msg.
            if (StringUtils.isEmpty(serialNo) && returnDataVO.getOption() != null) {
                serialNo = returnDataVO.getOption().getJSONObject("data").getString("invoiceSerialNos");
            }
            log.info("发票云返回发票序列号:{}, option :{}", returnDataVO.getSerialNo(), serialNo);
            returnMap.put("msg", serialNo);
            this.getView().returnDataToParent(returnMap);
            this.getPageCache().put(STATE, "0");
            this.getView().close();
        }
    }

    /**
     * Builds ctxPath + "/ws.html?" followed by key=value pairs joined by &. Each pair is prefixed
     * with & and the first character is then dropped; for example, ctxPath "/ierp" with pairs a=1
     * and b=2 gives "/ierp/ws.html?a=1&b=2". Pair order follows HashMap iteration, so it is not
     * fixed, and values are appended as they are.
     */
    @Deprecated
    @Override
    protected String getUrlWebSocket(String timestamp, String random, String ctxPath, String actionType, String linkKey) {
        String taxRegNum = this.getParam("taxRegNum");
        Map<String, String> params = getInvoicePageCommonParams(taxRegNum, timestamp);
        params.put("pageid", this.getView().getPageId());
        params.put("clientType", "pc");
        params.put("actionType", actionType);
        params.put("linkKey", linkKey);
        // 测试或正式环境
        params.put("env", ErStdConfig.isProduct() ? "prod" : "test");
        final StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> {
            sb.append("&");
            sb.append(k);
            sb.append("=");
            sb.append(v);
        });
        String para = sb.substring(1);
        // 拼接参数, url?xx=xx&yy=yy
        return ctxPath + "/ws.html?" + para;
    }

    /**
     * Only an import page closed with no recorded state is intercepted. Unless the close flag is
     * already true, a non-blank message from InvoiceSwitchService is shown as a Yes/No confirm and
     * this close is cancelled. A blank message, or an exception from the service, lets the close
     * go ahead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String state = this.getPageCache().get(STATE);
        String actionType = this.getParam("actionType");
        log.info("state: " + StringUtils.defaultString(state) + "; actionType: " + StringUtils.defaultString(actionType));
        if (StringUtils.equals(actionType, "selectInvoice") && StringUtils.isBlank(state)) {
            boolean realyClose =
                    Boolean.parseBoolean(StringUtils.defaultString(this.getPageCache().get("closeImportInvoiceCloudPage"), "false"));
            if (!realyClose) {
                try {
                    String msg = InvoiceSwitchService.getInstanceService().getShowMessageBeforeCloseImportInvoicePage();
                    if (StringUtils.isNotBlank(msg)) {
                        this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("closeImportInvoiceCloudPage"));
                        e.setCancel(true);
                    }
                } catch (Exception e2) {
                    this.getView().showErrorNotification(e2.getMessage());
                }
            }
        } else if (StringUtils.isNoneBlank(state)) {
            this.getPageCache().remove(STATE);
        }
    }

    /**
     * @param taxRegNum 税号
     * @param timestamp 时间戳，精确到毫秒
     * @return 发票云页面公共参数
     */
    @Deprecated
    public static Map<String, String> getInvoicePageCommonParams(String taxRegNum, String timestamp) {
        // eid is taken from the current request context's user id.
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();

        String client_id = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
        String client_secret = KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum);

        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("timestamp", timestamp);
        urlParams.put("client_id", client_id);
        urlParams.put("tin", taxRegNum);

        // The sign is the MD5 of client_id, client_secret and timestamp concatenated in that
        // order; for example, id "a", secret "b" and timestamp "1" sign "ab1". The secret itself
        // is never put in the map.
        String rawSign = client_id + client_secret + timestamp;
        urlParams.put("sign", MD5.md5crypt(rawSign));
        urlParams.put("eid", userId);
        return urlParams;
    }

    /**
     * A Yes answer sets the flag before closing again, so the repeated beforeClosed passes without
     * another prompt. No changes nothing and the page stays open. Any other callback id resets the
     * flag to false.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(callBackId, "closeImportInvoiceCloudPage")) {
            String resultValue = messageBoxClosedEvent.getResultValue();
            if (StringUtils.equals(resultValue, "Yes")) {
                this.getPageCache().put("closeImportInvoiceCloudPage", "true");
                this.getView().close();
            }
        } else {
            this.getPageCache().put("closeImportInvoiceCloudPage", "false");
        }
    }
}
