package kd.fi.er.business.invoicecloud.invoicepackage.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * The business items offered for quick reimbursement (er_quickreimconfig): the enabled items of a company.
 */
public class QuickReimUtil {

    private static final String ENTITY = "er_quickreimconfig";

    /**
     * The enabled items offered to the company, within the bill groups of the filter; a tip when there are none and
     * a message is asked for.
     */
    public static List<QuickConfigBo> getQuickConfigs(Long companyId, boolean needMsg, IFormView view, QFilter groupFilter) {
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("company.id", "=", companyId));
        List<QuickConfigBo> configs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "id,name,group,bizitem,menuimg,sortno,effectivepluginpath,registerplugins,clienttype,clicksign",
                new QFilter[]{filter, groupFilter}, "id")) {
            QuickConfigBo config = new QuickConfigBo();
            config.setId(row.getLong("id"));
            config.setName(row.getString("name"));
            config.setGroup(row.getLong("group"));
            config.setBizItem(row.getLong("bizitem"));
            config.setMenuImg(row.getString("menuimg"));
            config.setSortNo(row.getInt("sortno"));
            config.getOperation().setEffectivePluginPath(row.getString("effectivepluginpath"));
            config.getOperation().setRegisterPlugins(row.getString("registerplugins"));
            config.getOperation().setClientType(row.getString("clienttype"));
            config.getOperation().setClickSign(row.getString("clicksign"));
            configs.add(config);
        }
        if (configs.isEmpty() && needMsg) {
            view.showTipNotification(ResManager.loadKDString("当前公司未配置可快速报销的业务事项。", "QuickReimUtil_0",
                    "fi-er-business"));
        }
        return configs;
    }

    /** The items in their order: by sort number, then as they were made (id). */
    public static List<QuickConfigBo> getSortConfigs(List<QuickConfigBo> configs) {
        List<QuickConfigBo> sorted = new ArrayList<>(configs);
        sorted.sort(Comparator.comparing((QuickConfigBo c) -> c.getSortNo() == null ? Integer.MAX_VALUE : c.getSortNo())
                .thenComparing(QuickConfigBo::getId));
        return sorted;
    }

    /**
     * The invoices the invoice cloud recognized in the batches a scan returned ("serialNo", several separated by
     * commas), for the invoice organization of the settings; none for no batch.
     */
    public static List<kd.fi.er.common.model.invoice.InvoiceVO> queryInvoice(String serialNo,
            kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO config, kd.bos.form.IFormView view) {
        return queryInvoice(serialNo, config, (kd.bos.form.plugin.AbstractFormPlugin) null);
    }

    public static List<kd.fi.er.common.model.invoice.InvoiceVO> queryInvoice(String serialNo,
            kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO config, kd.bos.form.plugin.AbstractFormPlugin plugin) {
        java.util.Set<String> serialNos = new java.util.LinkedHashSet<>();
        for (String no : serialNo == null ? new String[0] : serialNo.split(",")) {
            if (!no.trim().isEmpty()) {
                serialNos.add(no.trim());
            }
        }
        if (serialNos.isEmpty()) {
            return new ArrayList<>();
        }
        java.util.Map<String, Object> param = new java.util.HashMap<>();
        param.put("serialNos", serialNos);
        param.put("invoiceOrgId", config.getInvoiceOrgId());
        return kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService.getInstanceService()
                .queryInvoicesBySerialNos(null, param);
    }
}
