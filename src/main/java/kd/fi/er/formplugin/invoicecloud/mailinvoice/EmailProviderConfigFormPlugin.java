/*
 * Fills default owner and company on a newly created provider configuration through the shared
 * initNewData, which skips any field the form lacks.
 */
package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>邮箱服务商配置表单插件。</p>
 */
public class EmailProviderConfigFormPlugin extends AbstractBillPlugIn implements MailInvoiceFormAware {

    private static final Log logger = LogFactory.getLog(EmailProviderConfigFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initNewData(getModel());
    }
}
