/*
 * Registers listeners for a list's invoice-import actions and forwards toolbar clicks and
 * closed-form callbacks to an InvoiceImportCoordinator built on first use. It always uses the PC
 * handler set.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireTypeEnum;

/**
 * v3 列表从发票云引入插件 — 公共委托部分。
 * <p>
 * <b>仅含公共逻辑</b>：
 * <ul>
 *   <li>registerListener — 按钮绑定</li>
 *   <li>itemClick — 委托给 coordinator.fire()</li>
 *   <li>closedCallBack — 委托给 coordinator.onCallback()</li>
 * </ul>
 */
public class StandardSelectInvoiceListPlugin extends AbstractListPlugin {

    private InvoiceImportCoordinator coordinator;

    private InvoiceImportCoordinator coordinator() {
        if (coordinator == null) {
            // Lists always pass false for mobile, so only PC handlers are looked up.
            coordinator = new InvoiceImportCoordinator(getView(), false);
        }
        return coordinator;
    }

    @Override
    public void registerListener(EventObject e) {
        // Both key lists are derived from the list model's entity id.
        coordinator().getClickKeys().forEach(this::addClickListeners);
        coordinator().getItemClickKeys().forEach(this::addItemClickListeners);
    }

    /**
     * 工具栏点击事件 — 委托给协调器。
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar item keys are matched only against ITEM_CLICK actions.
        coordinator().fire(evt.getItemKey(), FireTypeEnum.ITEM_CLICK);
    }

    /**
     * 回调事件 — 委托给协调器。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Callbacks whose return data is null are dropped by the coordinator.
        coordinator().onCallback(closedCallBackEvent.getActionId(), closedCallBackEvent.getReturnData());
    }
}
