/*
 * Hosts an invoice cloud page inside a form. Before binding data it reads the actionType custom
 * parameter, asks InvoiceSwitchService for an IframeParam for that action, points the websocket
 * iframe at its socket URL and renders the page URL into the htmlap control, either as a plain
 * iframe or through a hidden POST form. Results come back from the page as custom events, and
 * customEvent routes them, leaving the select and message cases to a subclass's handleInvoiceData.
 * Outcomes reach the opener through returnDataToParent, and the STATE page-cache key records
 * success (0) or failure (1) so a subclass can tell at close time whether a result was delivered.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;

import org.apache.commons.lang3.StringUtils;

/**
 * 每个场景都有WS指向不同地址，通用页面抽象
 *
 * Abstract invoice cloud page plugin.
 */
public abstract class InvoiceCloudPagePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(InvoiceCloudPagePlugin.class);

    /**
     * Control key of the iframe that loads the socket URL; editInvoice, deleteAttach and
     * selectInvoice set it, viewInvoiceList does not.
     */
    private static final String IFRAME_WEB_SOCKET = "iframewebsocket";

    /** 关闭页面写入到缓存cache中的值，key=state, 成功：0 失败：1 */
    protected final String STATE = "state";

    /**
     * Chooses the page by actionType. Both viewInvoice and viewInvoiceList show the same list
     * page, and an unknown or missing actionType (getParam gives "") leaves the page empty without
     * error.
     */
    @Override
    public void beforeBindData(EventObject e) {
        try {
            String actionType = this.getParam("actionType");
            if ("selectInvoice".equals(actionType)) {
                this.selectInvoice();
            } else if ("viewInvoice".equals(actionType)) {
                this.viewInvoiceList();
            } else if ("viewInvoiceList".equals(actionType)) {
                this.viewInvoiceList();
            } else if ("editInvoice".equals(actionType)) {
                this.editInvoice();
            } else if ("deleteattach".equals(actionType)) {
                this.deleteAttach();
            }
        } catch (Exception exception) {
            logger.error("加载发票云页面之前出现异常", exception);
            Map<String, Object> m = new HashMap<>();
            m.put(STATE, "1");
            m.put("msg", ResManager.loadKDString("加载发票云页面时出现异常，请联系管理员。", "InvoiceCloudPagePlugin_0", "fi-er-formplugin",
                    new Object[0]));
            this.getView().returnDataToParent(m);
            this.getPageCache().put(STATE, "1");
            this.getView().close();
        }
    }

    /**
     * Unlike the other actions, this always loads the edit page by GET through showURL and does
     * not consult isGetMethod. On a service error it shows the message and leaves both iframes
     * unset.
     */
    private void editInvoice() {
        final IframeParam iframeParam;
        try {
            iframeParam = InvoiceSwitchService.getInstanceService().getEditInvoiceIframeParam(this.getView());
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        IFrame websocket = this.getControl(IFRAME_WEB_SOCKET);
        websocket.setSrc(iframeParam.getSocketUrl());
        showURL(iframeParam.getUrl());
    }

    private void viewInvoiceList() {
        final IframeParam iframeParam;
        try {
            iframeParam = InvoiceSwitchService.getInstanceService().getShowInvoiceIframeParam(getView());
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        // GET carries everything in the URL; otherwise the content map is sent as form fields.
        boolean isGetMethod = iframeParam.isGetMethod();
        if (isGetMethod) {
            showURL(iframeParam.getUrl());
        } else {
            showURLByPost(iframeParam);
        }
    }

    /**
     * Replaces the whole htmlap content with one full-width, borderless iframe whose src is the
     * URL, so each call discards any earlier page.
     */
    private void showURL(String url) {
        logger.info("展示URL: " + url);
        Html htmlap = this.getControl("htmlap");
        String htmlContent = "<iframe id='invoicepageframe' style='width:100%;border:0px;' src='" + url
                + "' ></iframe>";
        htmlap.setConent(htmlContent);
    }

    /**
     * Renders a hidden form whose target matches the iframe name myFrame, so a submitted form
     * loads its response inside the iframe rather than replacing this page. The iframe grows to
     * fill the flex column.
     */
    private void showURLByPost(IframeParam iframeParam) {
        Map<String, Object> params = iframeParam.getContent();
        logger.info("展示URL:{},展示的参数：{} ", iframeParam.getUrl(), iframeParam.getContent());
        Html htmlap = this.getControl("htmlap");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Each entry becomes one text input; for example, key tin with value 123 gives
            // name="tin" value="123". Values pass through %s, so a null value is written as the
            // text null.
            sb.append(String.format("<input type=\"text\" name=\"%s\" value=\"%s\" />\n", entry.getKey(), entry.getValue()));
        }
        String inputParams = sb.toString();
        String htmlContent = "<div style=\"display: flex; flex-direction: column; flex-grow:1\">\n" + "      <form\n"
                + "id=\"helperForm\"\n" + "target=\"myFrame\"\n" + "action=\"" + iframeParam.getUrl() + "\"\n"
                + "style=\"display: none;\"\n" + "method=\"POST\">\n" + inputParams + "<input type=\"submit\" />\n"
                + "      </form>\n" + "      <iframe\n" + "id=\"invoicepageframe\"\n"
                + "style=\"width:100%;flex-grow: 1\"\n"
                + "name=\"myFrame\"\n"
                + "      >\n"
                + "      </iframe>\n" + "    </div>";
        htmlap.setConent(htmlContent);
    }

    /**
     * Works like selectInvoice: it sets the socket iframe first, then shows the page by GET or
     * POST. The page later signals completion with a deleteattach event, which closes this form.
     */
    private void deleteAttach() {
        final IframeParam iframeParam;
        try {
            iframeParam = InvoiceSwitchService.getInstanceService().getDeleteAttachIframeParam(getView());
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        IFrame socketIFrame = this.getControl(IFRAME_WEB_SOCKET);
        socketIFrame.setSrc(iframeParam.getSocketUrl());
        boolean isGetMethod = iframeParam.isGetMethod();
        if (isGetMethod) {
            showURL(iframeParam.getUrl());
        } else {
            this.showURLByPost(iframeParam);
        }
    }

    /**
     * Import flow; the chosen invoices come back through an invoicecloudmsg or selectInvoice
     * event, which handleInvoiceData handles.
     */
    private void selectInvoice() {
        final IframeParam iframeParam;
        try {
            iframeParam = InvoiceSwitchService.getInstanceService().getImportInvoiceIframeParam(this.getView());
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        IFrame socketIFrame = this.getControl(IFRAME_WEB_SOCKET);
        socketIFrame.setSrc(iframeParam.getSocketUrl());
        boolean isGetMethod = iframeParam.isGetMethod();
        if (isGetMethod) {
            this.showURL(iframeParam.getUrl());
        } else {
            this.showURLByPost(iframeParam);
        }
    }

    /**
     * Kept abstract, so every subclass must still supply it, although beforeBindData never calls
     * it.
     */
    @Deprecated
    protected abstract String getUrlWebSocket(String timestamp, String random, String ctxPath, String actionType, String linkKey);

    /**
     * Gen timestamp string.
     *
     * @return the string
     */
    public static String genTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Gen random string.
     *
     * @return the string
     */
    public static String genRandom() {
        // Returns the text of a double drawn from [0, 1), such as "0.4172..."; a new SecureRandom
        // is made on each call.
        SecureRandom secRandom = new SecureRandom();
        return String.valueOf(secRandom.nextDouble());
    }

    /**
     * invoicecloudmsg is matched ignoring case and the other event names exactly; unmatched events
     * are ignored. The editInvoice branch parses the message as EditInvoiceReturnDataVO and, on
     * success, sends the new serialNo together with oldSerialNo (the serialNo this page was opened
     * with, or "" if none) before closing.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        final String msg = e.getEventArgs();
        logger.info("【发票云】aws接收前端的调用" + msg);
        if ("invoicecloudmsg".equalsIgnoreCase(eventName) || StringUtils.equals(eventName, "selectInvoice")) {
            this.handleInvoiceData(msg);
        } else if (StringUtils.equals(eventName, "editInvoice")) {
            EditInvoiceReturnDataVO returnDataVO = JSON.parseObject(msg, EditInvoiceReturnDataVO.class);
            // A false success leaves the page open and returns nothing to the parent.
            if (!returnDataVO.getSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("发票云返回数据格式异常，请联系管理员。",
                        "InvoiceCloudPagePlugin_1", "fi-er-formplugin", new Object[0]));
                return;
            }
            Map<String, String> returnMap = new HashMap<>();
            returnMap.put("serialNo", returnDataVO.getSerialNo());
            returnMap.put("oldSerialNo", this.getParam("serialNo"));
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if (StringUtils.equals(eventName, "deleteattach")) {
            this.getView().close();
        }
    }

    /**
     * Receives the raw JSON text of a select or message event; the subclass decides what reaches
     * the parent and whether the page closes.
     */
    protected abstract void handleInvoiceData(String msg);

    /**
     * Reads a custom show parameter as text. A missing or null entry gives "", never null, so
     * callers compare with equals without null checks.
     */
    protected String getParam(String key) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object object = customParams.get(key);
        if (object != null) {
            return object.toString();
        } else {
            return "";
        }
    }

    /**
     * JSON shape of a page callback, filled by fastjson through the setters: a success flag, the
     * new serialNo, and an option object that may carry extra data.
     */
    protected static class EditInvoiceReturnDataVO {
        private Boolean success;
        private JSONObject option;
        private String serialNo;

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public void setOption(JSONObject option) {
            this.option = option;
        }

        public JSONObject getOption() {
            return option;
        }

    }

}
