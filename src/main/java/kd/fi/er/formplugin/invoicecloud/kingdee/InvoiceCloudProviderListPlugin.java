/*
 * List-page toolbar that switches invoice cloud settings stored as rows of t_er_stdconfig. Each
 * toggle reads the current flag through ErStdConfig, writes the opposite value as text by key,
 * drops that key's er_stdconfig cache entry and reports the new value. Two other items open the
 * config list or the invoice log list in a new main tab. The setting items are hidden when
 * ErStdConfig reports the invoice cloud production environment.
 */
package kd.fi.er.formplugin.invoicecloud.kingdee;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.utils.ErStdConfig;

public class InvoiceCloudProviderListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only these three items get click listeners here.
        addItemClickListeners("switchsys", "enabletestmodel", "enablecustomdata");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The items are hidden when isInvoiceCloudProd is true and shown otherwise; openinvoicelog
        // is not in this list and stays visible.
        boolean isProd = ErStdConfig.isInvoiceCloudProd();
        // 生产环境，无权限
        this.getView().setVisible(!isProd, "switchsys", "enabletestmodel", "enablecustomdata", "openstdconfig");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // One parameterised update is shared by all toggles: the first parameter is the new value,
        // the second is the key.
        String sql = "update t_er_stdconfig set fvalue=? where fkey=?;";
        switch (itemKey) {
            case "switchsys":
                boolean invoiceCloudXH = ErStdConfig.isInvoiceCloudXH();
                // Writes the inverse of the current value; for example, a current value of true
                // stores "false" and the notice reads invoicecloud.invoicecloudxh:false.
                Object[] xhParams = {invoiceCloudXH ? "false" : "true", "invoicecloud.invoicecloudxh"};
                boolean xhSuccess = DB.execute(DBRoute.of("er"), sql, xhParams);
                // 清除该配置的缓存
                ErCacheUtils.remove("er_stdconfig", "invoicecloud.invoicecloudxh");
                // The notice appears only when DB.execute reports success, but the cache entry is
                // cleared either way.
                if (xhSuccess) {
                    this.getView().showSuccessNotification("invoicecloud.invoicecloudxh:" + !invoiceCloudXH);
                }
                break;
            case "enabletestmodel":
                boolean isDev = ErStdConfig.isDev();
                Object[] devParams = {isDev ? "false" : "true", "intranet"};
                boolean devSuccess = DB.execute(DBRoute.of("er"), sql, devParams);
                ErCacheUtils.remove("er_stdconfig", "intranet");
                if (devSuccess) {
                    this.getView().showSuccessNotification("intranet:" + !isDev);
                }
                break;
            case "enablecustomdata":
                boolean simulator = ErStdConfig.getShowImportInvoiceDataSimulatorPC();
                // Both the pc and mob keys are set from the pc flag alone, so after a click they
                // always hold the same value.
                Object[] pcParams = {simulator ? "false" : "true", "invoice.show.simulator.pc"};
                Object[] mobParams = {simulator ? "false" : "true", "invoice.show.simulator.mob"};
                List<Object[]> paramList = new ArrayList<>();
                paramList.add(pcParams);
                paramList.add(mobParams);
                int[] updateCount = DB.executeBatch(DBRoute.of("er"), sql, paramList);
                ErCacheUtils.remove("er_stdconfig", "invoice.show.simulator.pc");
                ErCacheUtils.remove("er_stdconfig", "invoice.show.simulator.mob");
                // Checks the number of batch results, one per parameter set, not how many rows
                // changed.
                if (updateCount.length == 2) {
                    this.getView().showSuccessNotification(
                            "invoice.show.simulator.pc/invoice.show.simulator.mob:" + !simulator);
                }
                break;
            case "openstdconfig":
                // Opens the er_stdconfig list through the bos_list form under app em in a new main
                // tab.
                ListShowParameter showConfigParameter = new ListShowParameter();
                showConfigParameter.setBillFormId("er_stdconfig");
                showConfigParameter.setFormId("bos_list");
                showConfigParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showConfigParameter.setAppId("em");
                this.getView().showForm(showConfigParameter);
                break;
            case "openinvoicelog":
                // Same as openstdconfig but for er_invoicelog, with no list form id set.
                ListShowParameter showLogParameter = new ListShowParameter();
                showLogParameter.setBillFormId("er_invoicelog");
                showLogParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showLogParameter.setAppId("em");
                this.getView().showForm(showLogParameter);
                break;
            default:
        }
    }

}
