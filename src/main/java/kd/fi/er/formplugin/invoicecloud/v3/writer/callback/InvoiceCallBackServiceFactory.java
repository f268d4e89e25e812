/*
 * Chooses which callback implementation to use from the invoice cloud switch. Both implementations
 * are created once and shared.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer.callback;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 发票云回调服务工厂
 * <p>根据开关判断返回星瀚或外部发票云的服务实现（单例）</p>
 */
public class InvoiceCallBackServiceFactory {

    /** 星瀚服务（单例） */
    private static final InvoiceCallBackService XH_SERVICE = new XhInvoiceCallBackService();

    /** 外部发票云服务（单例） */
    private static final InvoiceCallBackService OUTSIDE_SERVICE = new OutSideInvoiceCallBackService();

    public static InvoiceCallBackService getInstance() {
        // The switch is read on every call rather than cached. The shared instances keep only
        // static loggers, so sharing them holds no per-request state.
        return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? XH_SERVICE : OUTSIDE_SERVICE;
    }
}
