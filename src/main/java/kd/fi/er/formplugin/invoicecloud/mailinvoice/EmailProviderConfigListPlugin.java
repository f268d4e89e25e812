package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import kd.fi.er.formplugin.daily.ShowCompanyListPlugin;

/**
 * <p>邮箱服务商配置列表插件。</p>
 */
public class EmailProviderConfigListPlugin extends ShowCompanyListPlugin {
}
