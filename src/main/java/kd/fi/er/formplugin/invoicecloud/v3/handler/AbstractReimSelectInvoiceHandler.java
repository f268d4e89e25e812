/*
 * Base handler that holds its FireAction and the current view. It opens the action's selection
 * form as a modal whose close callback carries the action's id. Subclasses can write the returned
 * data through the write service registered for the entity and import mode. The view must be set
 * before handleSelection or delegateToWriteService runs, since both use it.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ClientType;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ImportMode;
import kd.fi.er.formplugin.invoicecloud.v3.writer.InvoiceWriteRegistry;
import kd.fi.er.formplugin.invoicecloud.v3.writer.InvoiceWriteService;

public abstract class AbstractReimSelectInvoiceHandler implements InvoiceSelectionHandler {

    /**
     * The view is not final because the coordinator sets it on every dispatch; the action stays
     * fixed.
     */
    private IFormView view;
    private final FireAction action;

    public AbstractReimSelectInvoiceHandler(FireAction action) {
        this.action = action;
    }

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public FireAction getAction() {
        return action;
    }

    @Override
    public String getCloseCallBackActionId() {
        // The coordinator's onCallback matches this id to route returned data back to the same
        // action's handler.
        return action.getActionId();
    }

    /**
     * 打开发票选择页面弹窗显示。
     * <p>
     * 标准流程：构建参数 → 创建弹窗 → 挂载回调 → 展示。
     *
     * @param action 引入动作描述符（含 selectFormId）
     */
    @Override
    public void handleSelection(FireAction action) {
        Map<String, Object> param = new HashMap<>();
        // The form id comes from the action passed in, not from the stored action.
        param.put("formId", action.getSelectFormId());

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        showParameter.setCustomParams(getOpenFormCustomParams());
        // The callback targets the form plugin class, whose closedCallBack forwards this id to the
        // coordinator.
        showParameter.setCloseCallBack(new CloseCallBack(
                "kd.fi.er.formplugin.invoicecloud.v3.StandardSelectInvoiceFormPlugin",
                getCloseCallBackActionId()
        ));
        this.getView().showForm(showParameter);
    }

    /**
     * 委托给对应的 InvoiceWriteService 写入单据。
     * <p>
     * 通过 InvoiceWriteRegistry 按 entityId + importMode + clientType 获取对应的写入
     * 服务实例，统一调用 writeInvoiceToBill。
     *
     * @param returnData 弹窗回传数据
     */
    protected void delegateToWriteService(Object returnData) {
        // Uses the stored action, not the one given to handleSelection.
        ImportMode importMode = action.getImportMode();

        // 未配置导入模式时不写入单据
        if (importMode == null) {
            return;
        }

        // Always requests the PC client type, whatever view the handler was given.
        InvoiceWriteService writeService = InvoiceWriteRegistry.getService(
                action.getEntityId(), importMode, ClientType.PC);
        writeService.writeInvoiceToBill(getView(), returnData);
    }
}
