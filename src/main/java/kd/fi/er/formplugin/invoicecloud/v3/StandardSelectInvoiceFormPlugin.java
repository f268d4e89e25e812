/*
 * Passes a bill form's listener registration, button clicks, toolbar clicks and closed-form
 * callbacks straight to one InvoiceImportCoordinator, which is built from the form's view on first
 * use. A mobile view selects the mobile handler set.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireTypeEnum;

/**
 * 统一从发票云引入/选择的表单插件（v3 框架）。
 * <p>
 * <b>职责</b>：插件极简化，仅作管道，仅做 3 件事：
 * <ol>
 *   <li>{@link #registerListener} 注册按钮监听</li>
 *   <li>{@link #click} / {@link #itemClick} 代理到协调器</li>
 *   <li>{@link #closedCallBack} 代理到协调器</li>
 * </ol>
 * <p><b>所有逻辑在协调器中完成</b>，协调器负责：元数据解析 → Handler 调度。
 */
public class StandardSelectInvoiceFormPlugin extends AbstractBillPlugIn {

    private InvoiceImportCoordinator coordinator;

    /**
     * The coordinator is created once and then reused, so every event sees the same view and
     * mobile flag.
     */
    private InvoiceImportCoordinator coordinator() {
        if (coordinator == null) {
            // The mobile flag is fixed at creation by checking whether the view is an IMobileView.
            coordinator = new InvoiceImportCoordinator(getView(), getView() instanceof IMobileView);
        }
        return coordinator;
    }

    @Override
    public void registerListener(EventObject e) {
        coordinator().getClickKeys().forEach(k -> this.addClickListeners(k));
        coordinator().getItemClickKeys().forEach(k -> this.addItemClickListeners(k));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // The clicked control's key is matched only against CLICK actions.
        coordinator().fire(control.getKey(), FireTypeEnum.CLICK);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        coordinator().fire(evt.getItemKey(), FireTypeEnum.ITEM_CLICK);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is what selects the handler, which must match the id placed in its
        // CloseCallBack.
        coordinator().onCallback(closedCallBackEvent.getActionId(), closedCallBackEvent.getReturnData());
    }
}
