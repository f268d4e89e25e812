/*
 * Maps each combination of bill entity, import mode and client type to a factory for the service
 * that writes imported invoices onto that bill. The static block fills the table once when the
 * class loads, and each entry pairs a write service with the data provider it reads company and
 * serial-number data from. Callers look up a service through getService. Each lookup runs the
 * stored supplier, so every caller gets a new service and provider instance.
 * DefaultBillDataProvider reads everything straight from the form model and has no
 * selected-expense rows.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.er.formplugin.invoicecloud.v3.writer.impl.DailyReimSmartInvoiceWriteService;
import kd.fi.er.formplugin.invoicecloud.v3.writer.impl.NonautoInvoiceWriteService;
import kd.fi.er.formplugin.invoicecloud.v3.writer.impl.PubReimSmartInvoiceWriteService;
import kd.fi.er.formplugin.invoicecloud.v3.writer.impl.SupplementInvoiceWriteService;

/**
 * 发票写入服务注册元数据
 * <p>
 * 维护 (entityId, importMode, clientType) → InvoiceWriteService 的映射
 */
public class InvoiceWriteRegistry {

    /** 注册表 */
    private static final Map<InvoiceWriteKey, Supplier<InvoiceWriteService>> REGISTRY;

    static {
        // The map must exist before the register calls below, so it is created first inside the
        // same static block.
        REGISTRY = new HashMap<>();
        // The four NONAUTO PC bills share one wiring, but each supplier call builds a new service
        // and provider, so no state carries over between lookups.
        register("er_dailyreimbursebill", ImportMode.NONAUTO, ClientType.PC,
                () -> new NonautoInvoiceWriteService(new DefaultBillDataProvider()));
        register("er_publicreimbursebill", ImportMode.NONAUTO, ClientType.PC,
                () -> new NonautoInvoiceWriteService(new DefaultBillDataProvider()));
        register("er_tripreimbursebill", ImportMode.NONAUTO, ClientType.PC,
                () -> new NonautoInvoiceWriteService(new DefaultBillDataProvider()));
        register("er_tripreimburse_cardgrid", ImportMode.NONAUTO, ClientType.PC,
                () -> new NonautoInvoiceWriteService(new DefaultBillDataProvider()));

        // Supplement mode is registered only for the public reimbursement bill and is the only
        // entry using SupplementBillDataProvider. That provider also collects unbound serial
        // numbers and the selected expense rows.
        register("er_publicreimbursebill", ImportMode.SUPPLEMENT, ClientType.PC,
                () -> new SupplementInvoiceWriteService(new SupplementBillDataProvider()));

        // Smart mode has a separate service class per bill type, while both use the default
        // provider.
        register("er_publicreimbursebill", ImportMode.SMART, ClientType.PC,
                () -> new PubReimSmartInvoiceWriteService(new DefaultBillDataProvider()));
        register("er_dailyreimbursebill", ImportMode.SMART, ClientType.PC,
                () -> new DailyReimSmartInvoiceWriteService(new DefaultBillDataProvider()));
    }

    /**
     * Only static members are used, so instances are not meant to be created.
     */
    private InvoiceWriteRegistry() {
    }

    /**
     * 注册工具方法
     */
    public static void register(String entityId, ImportMode importMode, ClientType clientType,
            Supplier<InvoiceWriteService> supplier) {
        // HashMap.put replaces any supplier already stored under an equal key, so registering the
        // same triple twice leaves the last registration in effect.
        REGISTRY.put(new InvoiceWriteKey(entityId, importMode, clientType), supplier);
    }

    /**
     * 获取发票写入服务（完整三段式）
     *
     * @param key 写入条件
     * @return 发票写入服务
     * @throws IllegalArgumentException 未注册时抛出
     */
    public static InvoiceWriteService getService(InvoiceWriteKey key) {
        // The lookup matches on InvoiceWriteKey equality, so a key built from the same three
        // values finds the entry registered with them.
        Supplier<InvoiceWriteService> supplier = REGISTRY.get(key);
        if (supplier == null) {
            // For an unregistered combination, the key's string form is placed into the localized
            // message through the %1$s slot, and the exception reaches the caller.
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("未注册的发票写入服务：%1$s", "ER-D-653654", "fi-er-formplugin"), key));
        }
        // The result is a new object on every call, because every registered supplier constructs
        // one.
        return supplier.get();
    }

    /**
     * 获取发票写入服务（便捷方法）
     */
    public static InvoiceWriteService getService(String entityId, ImportMode importMode, ClientType clientType) {
        // Builds the same key that register uses and defers to the key-based overload, including
        // its exception on a miss.
        return getService(new InvoiceWriteKey(entityId, importMode, clientType));
    }

    /**
     * 判断是否已注册
     */
    public static boolean isRegistered(InvoiceWriteKey key) {
        // Lets callers test a combination first, so they can avoid the IllegalArgumentException
        // thrown by getService.
        return REGISTRY.containsKey(key);
    }

    /**
     * 默认通用的单据数据提供者，通过视图模型直接获取数据
     * 适用于标准单据表单（模型属性名：costcompany、company）
     */
    private static class DefaultBillDataProvider implements BillDataProvider {

        /**
         * Standard bills need no wrapping, so the given view is itself the view that data is read
         * from.
         */
        @Override
        public IFormView getExtView(IFormView view) {
            return view;
        }

        @Override
        public DynamicObject getCostCompany(IFormView view) {
            // A null view or model yields null instead of throwing.
            if (view == null || view.getModel() == null) {
                return null;
            }
            // A form without a costcompany field returns null here, so getValue is only read for a
            // field the model declares.
            if (view.getModel().getProperty("costcompany") == null) {
                return null;
            }
            return (DynamicObject) view.getModel().getValue("costcompany");
        }

        @Override
        public DynamicObject getCompany(IFormView view) {
            if (view == null || view.getModel() == null) {
                return null;
            }
            if (view.getModel().getProperty("company") == null) {
                return null;
            }
            return (DynamicObject) view.getModel().getValue("company");
        }

        @Override
        public Set<String> getCurrentPageInvoiceSerialNos(IFormView view) {
            // Uses the same view that getExtView returns, so an override of getExtView also
            // changes where serial numbers are collected.
            return BillDataProviderHelper.collectCurrentPageInvoiceSerialNos(getExtView(view));
        }

        @Override
        public List<DynamicObject> getSelectedItems(IFormView view) {
            // 普通单据无"选中费用项"概念，返回空列表（语义：无选中项）
            return new ArrayList<>();
        }

        @Override
        public boolean isUseExpenseDate() {
            return true;
        }

        @Override
        public boolean isOrgOffset(IFormView view) {
            // Company is passed first and cost company second. Both may be null when the form
            // lacks those fields.
            return BillDataProviderHelper.calcOrgOffset(getCompany(view), getCostCompany(view));
        }

        @Override
        public boolean isNonOffsetImportTaxAmount(IFormView view) {
            return BillDataProviderHelper.calcNonOffsetImportTaxAmount(getCostCompany(view));
        }

        @Override
        public Long getInvoiceCurrency(IFormView view) {
            return BillDataProviderHelper.calcInvoiceCurrency(getCompany(view), getCostCompany(view));
        }
    }
}
