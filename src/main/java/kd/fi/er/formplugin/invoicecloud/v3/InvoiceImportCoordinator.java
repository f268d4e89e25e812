/*
 * Routes invoice-import events for one view to the handlers in HandlerRegistry. It resolves the
 * view's entity id and keeps only the FireActions registered for that entity. From them it builds
 * the control and toolbar keys a plugin listens to, dispatches clicks and item clicks, and
 * dispatches closed-form callbacks by action id. Each dispatch binds the view to the handler
 * first. fire also lets the handler cancel through BeforeOpenFormEvent before handleSelection
 * runs. Nothing is cached, so every call reads the registry afresh.
 */
package kd.fi.er.formplugin.invoicecloud.v3;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.AbstractListView;
import kd.fi.er.formplugin.invoicecloud.v3.handler.InvoiceSelectionHandler;
import kd.fi.er.formplugin.invoicecloud.v3.model.BeforeOpenFormEvent;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireTypeEnum;
import kd.fi.er.formplugin.invoicecloud.v3.registry.HandlerRegistry;

/**
 * 发票导入协调器 — 列表和表单插件共用的核心逻辑。
 * <p>
 * <b>职责</b>：
 * <ol>
 *   <li>元数据收集</li>
 *   <li>按钮绑定（由插件在 registerListener 中调用）</li>
 *   <li>事件调度（遍历元数据、分发事件/回调）</li>
 * </ol>
 *
 * <p><b>使用方式</b>（插件保持极简，仅作管道）：
 * <pre>{@code
 * // 表单插件
 * private InvoiceImportCoordinator coordinator;
 * public void registerListener(EventObject e) {
 *     coordinator().getClickKeys().forEach(k -> this.addClickListeners(k));
 *     coordinator().getItemClickKeys().forEach(k -> this.addItemClickListeners(k));
 * }
 * public void click(EventObject evt) {
 *     Control control = (Control) evt.getSource();
 *     coordinator().fire(control.getKey(), FireTypeEnum.CLICK);
 * }
 * public void itemClick(ItemClickEvent evt) {
 *     coordinator().fire(evt.getItemKey(), FireTypeEnum.ITEM_CLICK);
 * }
 * public void closedCallBack(ClosedCallBackEvent evt) {
 *     coordinator().onCallback(evt.getActionId(), evt.getReturnData());
 * }
 * }</pre>
 */
public class InvoiceImportCoordinator {

    /**
     * The view supplies the entity id and is also the view handed to each handler; isMobile
     * selects which registry set is read.
     */
    private final IFormView view;
    private final boolean isMobile;

    public InvoiceImportCoordinator(IFormView view, boolean isMobile) {
        this.view = view;
        this.isMobile = isMobile;
    }

    // ==================== 元数据收集 ====================

    /**
     * 获取匹配当前实体的 FireAction 列表。
     * <p>
     * 通过 HandlerRegistry 的 KEY→Handler 映射，获取所有已注册的 FireAction，
     * 按 entityId 过滤后返回。供按钮绑定和事件分发使用。
     *
     * @return 匹配当前 entityId 的 FireAction 列表
     */
    public List<FireAction> getFireActions() {
        // The entity id must not be null, because equals is called on it; only actions whose
        // entity id matches exactly are kept.
        String entityId = resolveEntityId();
        return HandlerRegistry.getAllHandlers(isMobile).keySet().stream()
                .filter(a -> entityId.equals(a.getEntityId()))
                .collect(Collectors.toList());
    }

    /**
     * 解析当前视图的实体标识。
     * <p>
     * 列表插件通过 AbstractListView.getListModel().getEntityId() 获取，
     * 表单插件通过 IFormView.getEntityId() 获取。
     */
    private String resolveEntityId() {
        // List views are tested first because their entity id is read from the list model rather
        // than from the view itself.
        if (view instanceof AbstractListView) {
            return ((AbstractListView) view).getListModel().getEntityId();
        }
        return view.getEntityId();
    }

    // ==================== 事件分发 ====================

    /**
     * 事件触发（click 和 itemClick 共用）。
     * <p>
     * 遍历当前实体的 FireAction 列表，匹配 fireType 和 fireKey 一致的 FireAction，
     * 从 HandlerRegistry 获取对应 Handler 实例，依次调用：
     * setView → beforeOpenInvoiceForm → handleSelection。
     * <p>
     * 入口地由调用方传入 {@code fireType} 标识，避免 click / itemClick 事件入口混淆。
     *
     * @param fireKey  控件 key
     * @param fireType 触发类型（CLICK / ITEM_CLICK）
     */
    public void fire(String fireKey, FireTypeEnum fireType) {
        // Actions come in the registry key set's iteration order. Only the first action whose type
        // and key both match is handled, and the method returns after it whatever happens.
        for (FireAction action : getFireActions()) {
            // The type is compared first so a CLICK key cannot trigger an ITEM_CLICK action with
            // the same key, or the reverse.
            if (action.getFireType() != fireType) {
                continue;
            }
            if (action.getFireKey().equals(fireKey)) {
                InvoiceSelectionHandler handler = HandlerRegistry.getHandler(action, isMobile);
                // If the matching action has no handler, dispatch ends without trying later
                // actions.
                if (handler == null) {
                    return;
                }
                // setView must come before beforeOpenInvoiceForm, because handlers use the view
                // there, for example to show tips.
                handler.setView(view);

                BeforeOpenFormEvent event = new BeforeOpenFormEvent(fireKey);
                handler.beforeOpenInvoiceForm(event);
                // A handler that cancels, for instance when invoice cloud is not enabled, keeps
                // handleSelection from running.
                if (event.isCancel()) {
                    return;
                }

                handler.handleSelection(action);
                return;
            }
        }
    }

    /**
     * 回调事件。
     * <p>
     * 遍历当前实体的 FireAction 列表，匹配 actionId 一致的 FireAction，
     * 通过 Handler 的 executeCloseCallBackAction 处理回传数据。
     * <p>
     * 返回数据直接透传，协调器不修改 returnData。
     *
     * @param actionId   回调标识
     * @param returnData 弹窗回传数据
     */
    public void onCallback(String actionId, Object returnData) {
        // Null return data is dropped before any lookup, so handlers never receive null from here.
        if (returnData == null) {
            return;
        }
        String entityId = resolveEntityId();
        // Unlike fire, matching uses only entity id and actionId, ignoring fire type and key; the
        // first match wins.
        HandlerRegistry.getAllHandlers(isMobile).keySet().stream()
                .filter(a -> entityId.equals(a.getEntityId()) && actionId.equals(a.getActionId()))
                .findFirst()
                .ifPresent(action -> {
                    InvoiceSelectionHandler handler = HandlerRegistry.getHandler(action, isMobile);
                    // A matching action without a handler means the callback is silently ignored.
                    if (handler != null) {
                        handler.setView(view);
                        handler.executeCloseCallBackAction(returnData);
                    }
                });
    }

    // ==================== 按钮绑定 ====================

    /**
     * 返回所有 CLICK 类型的 fireKey 列表，供插件调用 addClickListeners()。
     *
     * @return CLICK 类型的 fireKey 列表（当前实体）
     */
    public List<String> getClickKeys() {
        return getFireActions().stream()
                .filter(a -> a.getFireType() == FireTypeEnum.CLICK)
                .map(FireAction::getFireKey)
                .collect(Collectors.toList());
    }

    /**
     * 返回所有 ITEM_CLICK 类型的工具栏 key 列表，供插件批量注册监听。
     *
     * <p>去重由 {@code distinct} 保证，避免一个工具栏被多个 fireKey 引用时重复注册监听。
     *
     * @return ITEM_CLICK 类型的工具栏 key 列表（当前实体）
     */
    public List<String> getItemClickKeys() {
        // Item actions without a toolbar key are skipped. distinct keeps each toolbar once, e.g.
        // two item actions on toolbar T yield one "T".
        return getFireActions().stream()
                .filter(a -> a.getFireType() == FireTypeEnum.ITEM_CLICK && a.getToolbarKey() != null)
                .map(FireAction::getToolbarKey)
                .distinct()
                .collect(Collectors.toList());
    }
}
