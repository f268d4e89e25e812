/*
 * Maps each FireAction that can start invoice selection to the handler class that serves it. There
 * are two fixed tables, one for PC and one for mobile, filled once in the static initializer when
 * the class loads. Callers pick a table with the isMobile flag. getHandler looks up one action and
 * builds a new handler by reflection, passing that action to the handler's FireAction constructor,
 * while getAllHandlers builds one handler for every entry of a table. One handler class may be
 * registered under several actions.
 */
package kd.fi.er.formplugin.invoicecloud.v3.registry;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.formplugin.invoicecloud.v3.handler.BillingPoolSelectInvoicePcHandler;
import kd.fi.er.formplugin.invoicecloud.v3.handler.ImportBillingPoolPcHandler;
import kd.fi.er.formplugin.invoicecloud.v3.handler.ImportSupplementBillingPoolPcHandler;
import kd.fi.er.formplugin.invoicecloud.v3.handler.InvoiceSelectionHandler;
import kd.fi.er.formplugin.invoicecloud.v3.handler.NewTripReimFirstEditInvoiceHandler;
import kd.fi.er.formplugin.invoicecloud.v3.handler.NewTripReimOneHalfSelectInvoiceMobHandler;
import kd.fi.er.formplugin.invoicecloud.v3.handler.NewTripReimSecondSelectInvoiceMobHandler;
import kd.fi.er.formplugin.invoicecloud.v3.handler.NewTripReimSelectInvoiceBuildTravelPcHandler;
import kd.fi.er.formplugin.invoicecloud.v3.handler.NewTripReimSelectInvoicePcHandler;
import kd.fi.er.formplugin.invoicecloud.v3.handler.TestConfigSelectInvoicePcHandler;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireTypeEnum;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ImportMode;

/**
 * Handler注册器，按PC端或移动端返回对应的Handler
 */
public class HandlerRegistry {

    /** PC端Handler映射 */
    private static final Map<FireAction, Class<? extends InvoiceSelectionHandler>> pcHandlerClasses = new HashMap<>();

    /** 移动端Handler映射 */
    private static final Map<FireAction, Class<? extends InvoiceSelectionHandler>> mobHandlerClasses = new HashMap<>();

    static {
        // ========== PC端Handler注册 ==========

        // 新版差旅报销 - 拉取发票
        pcHandlerClasses.put(
            new FireAction("er_tripreimburse_cardgrid", "mapinvoice",FireTypeEnum.CLICK,"er_selectmapinvoice","NewTripReimSelectInvoicePcHandler"),
            NewTripReimSelectInvoicePcHandler.class
        );

        // 新版连续差旅报销单 - 行程页签回调
        pcHandlerClasses.put(
            new FireAction("er_tripreimburse_cardgrid", "selecttravelinvoice",FireTypeEnum.CLICK,"er_selectmapinvoice","NewTripReimSelectInvoiceBuildTravelPcHandler"),
            NewTripReimSelectInvoiceBuildTravelPcHandler.class
        );

        // 公务卡报销 - 导入账单按钮
        pcHandlerClasses.put(
            new FireAction("er_publicreimbursebill", "importbilling", FireTypeEnum.ITEM_CLICK,"er_selectmapinvoice","ImportBillingPoolPcHandler","advcontoolbarap22", ImportMode.NONAUTO),
            ImportBillingPoolPcHandler.class
        );
        // 公务卡报销 - 补充账单按钮
        pcHandlerClasses.put(
                new FireAction("er_publicreimbursebill", "supplementbilling", FireTypeEnum.ITEM_CLICK,"er_selectmapinvoice","ImportSupplementBillingPoolPcHandler", "advcontoolbarap22", ImportMode.SUPPLEMENT),
                ImportSupplementBillingPoolPcHandler.class
        );

        // 日常报销 - 补充账单按钮
        pcHandlerClasses.put(
                new FireAction("er_dailyreimbursebill", "supplementbilling", FireTypeEnum.ITEM_CLICK,"er_selectmapinvoice","ImportSupplementBillingPoolPcHandler", "advcontoolbarap22", ImportMode.SUPPLEMENT),
                ImportSupplementBillingPoolPcHandler.class
        );
        // 日常报销 - 导入账单按钮
        pcHandlerClasses.put(
                new FireAction("er_dailyreimbursebill", "importbilling", FireTypeEnum.ITEM_CLICK,"er_selectmapinvoice","ImportBillingPoolPcHandler", "advcontoolbarap22", ImportMode.NONAUTO),
                ImportBillingPoolPcHandler.class
        );

        // 新版差旅报销 - 导入账单按钮
        pcHandlerClasses.put(
                new FireAction("er_tripreimburse_cardgrid", "importbilling", FireTypeEnum.ITEM_CLICK,"er_selectmapinvoice","ImportBillingPoolPcHandler", "advcontoolbarap31", ImportMode.NONAUTO),
                ImportBillingPoolPcHandler.class
        );

        // 差旅报销 - 导入账单按钮
        pcHandlerClasses.put(
                new FireAction("er_tripreimbursebill", "importbilling", FireTypeEnum.ITEM_CLICK,"er_selectmapinvoice","ImportBillingPoolPcHandler", "advcontoolbarap31", ImportMode.NONAUTO),
                ImportBillingPoolPcHandler.class
        );

        // 联查账单池 - 选择发票列表 一张一张拉取
        pcHandlerClasses.put(
                new FireAction("er_billingpool", "selectinvoice", FireTypeEnum.ITEM_CLICK, "rim_fpzs_main",
                        "BillingPoolSelectInvoicePcHandler"),
                BillingPoolSelectInvoicePcHandler.class
        );

        //测试配置 -- 构建发票数据
        pcHandlerClasses.put(
                new FireAction("er_invoicetest_cfg","selectinvoice", FireTypeEnum.CLICK, "rim_fpzs_main",
                        "TestConfigSelectInvoicePcHandler"),
                TestConfigSelectInvoicePcHandler.class
        );
        // ========== 移动端Handler注册 ==========

        // 新版差旅报销 - 拉取明细
        mobHandlerClasses.put(
            new FireAction("er_tripreimburse_cardgrid", "mapinvoice",FireTypeEnum.CLICK,"er_selectmapinvoice_m","NewTripReimSecondSelectInvoiceMobHandler"),
            NewTripReimSecondSelectInvoiceMobHandler.class
        );

        // 新版差旅报销 - 行程页签
        mobHandlerClasses.put(
            new FireAction("er_tripreimburse_cardgrid", "selecttravelinvoice",FireTypeEnum.CLICK,"er_selectmapinvoice_m","NewTripReimOneHalfSelectInvoiceMobHandler"),
            NewTripReimOneHalfSelectInvoiceMobHandler.class
        );

        // 新版差旅报销 - 编辑发票
        mobHandlerClasses.put(
            new FireAction("er_tripreimburse_cardgrid", "editinvoice", FireTypeEnum.CLICK,"er_editinvoice_m","NewTripReimFirstEditInvoiceHandler"),
            NewTripReimFirstEditInvoiceHandler.class
        );
    }

    /**
     * 根据场景Key获取Handler实例
     *
     * @param action FireAction实例
     * @param isMobile 是否为移动端
     * @return InvoiceSelectionHandler实例，如果未找到则返回null
     */
    public static InvoiceSelectionHandler getHandler(FireAction action, boolean isMobile) {
        // With isMobile true the lookup uses the three mobile entries, and with false the ten PC
        // entries; neither table falls back to the other, so a PC-only action asked for with
        // isMobile true returns null.
        Map<FireAction, Class<? extends InvoiceSelectionHandler>> handlerClasses =
            isMobile ? mobHandlerClasses : pcHandlerClasses;

        // The lookup relies on the map's key matching against the passed FireAction; an action not
        // registered in the chosen table yields null.
        Class<? extends InvoiceSelectionHandler> handlerClass = handlerClasses.get(action);
        if (handlerClass == null) {
            // A missing registration is not treated as an error here, so callers must check for
            // null before using the result.
            return null;
        }

        // Each call builds a fresh handler, so no handler state is shared between calls. The class
        // must declare a constructor taking exactly one FireAction, and it receives the caller's
        // action object rather than the registered key.
        try {
            // 使用反射创建Handler实例
            return handlerClass.getDeclaredConstructor(FireAction.class).newInstance(action);
        } catch (Exception e) {
            // A missing FireAction constructor, an inaccessible one, or an exception thrown inside
            // it all end up here and surface as an unchecked RuntimeException that keeps the
            // original as its cause.
            throw new RuntimeException("Failed to create handler instance", e);
        }
    }

    /**
     * 获取所有注册的Handler
     *
     * @param isMobile 是否为移动端
     * @return Handler映射表
     */
    public static Map<FireAction, InvoiceSelectionHandler> getAllHandlers(boolean isMobile) {
        // Uses the same table choice as getHandler, building from the three mobile entries when
        // isMobile is true and from the ten PC entries otherwise.
        Map<FireAction, Class<? extends InvoiceSelectionHandler>> handlerClasses =
            isMobile ? mobHandlerClasses : pcHandlerClasses;

        // A new map is filled on each call, so callers may change it without touching the static
        // tables; its keys are the registered FireAction instances themselves.
        Map<FireAction, InvoiceSelectionHandler> result = new HashMap<>();
        // Iteration follows HashMap order, which is not the registration order in the static
        // block.
        for (Map.Entry<FireAction, Class<? extends InvoiceSelectionHandler>> entry : handlerClasses.entrySet()) {
            try {
                // Each entry gets its own instance built with its registered key. For example, the
                // four PC entries for ImportBillingPoolPcHandler yield four separate handlers,
                // each holding its own action.
                InvoiceSelectionHandler handler =
                    entry.getValue().getDeclaredConstructor(FireAction.class).newInstance(entry.getKey());
                result.put(entry.getKey(), handler);
            } catch (Exception e) {
                // One failing handler class aborts the whole call and no partial map is returned;
                // the message appends the FireAction's string form.
                throw new RuntimeException("Failed to create handler instance for " + entry.getKey(), e);
            }
        }
        // The result has exactly one entry per registered action of the chosen table, for example
        // ten for PC and three for mobile.
        return result;
    }
}
