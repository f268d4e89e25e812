/*
 * Contract for the handlers that drive invoice selection: a view is set, beforeOpenInvoiceForm may
 * cancel through the event, handleSelection opens the picker, and getCloseCallBackActionId routes
 * the close result to executeCloseCallBackAction.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import java.util.Collections;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.fi.er.formplugin.invoicecloud.v3.model.BeforeOpenFormEvent;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;

public interface InvoiceSelectionHandler {
    /**
     * 设置当前表单视图
     */
    void setView(IFormView view);

    /**
     * 获取当前表单视图
     */
    IFormView getView();


    /**
     * 选择发票事件处理
     */
    void handleSelection(FireAction action);

    /**
     * 获取传递给发票选择表单的自定义参数
     */
    default Map<String, Object> getOpenFormCustomParams() {
        // By default no extra parameters are sent.
        return Collections.emptyMap();
    }

    default void beforeOpenInvoiceForm(BeforeOpenFormEvent e) {
    }

    /**
     * 获取关闭回调的动作标识
     */
    String getCloseCallBackActionId();

    /**
     * 执行关闭回调逻辑
     */
    void executeCloseCallBackAction(Object returnData);
}
