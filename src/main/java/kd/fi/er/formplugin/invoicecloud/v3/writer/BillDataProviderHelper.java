/*
 * Static calculations that BillDataProvider implementations can reuse. They turn a bill's company
 * objects into the offset flags and invoice currency, and they collect the serial numbers already
 * on the form's invoice entry. Each method falls back to a fixed value when an input or its
 * primary key is missing, rather than throwing.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * BillDataProvider 辅助工具类。
 * <p>
 * 提供 calcXxx 静态方法用于计算业务值，供 BillDataProvider 实现类复用。
 *
 * @see BillDataProvider
 */
public final class BillDataProviderHelper {

    /** 工具类，禁止实例化 */
    private BillDataProviderHelper() {
    }

    /**
     * 计算组织是否抵扣。
     *
     * @param company       公司
     * @param costCompany   成本承担公司
     * @return 是否抵扣
     */
    public static boolean calcOrgOffset(DynamicObject company, DynamicObject costCompany) {
        // Both primary keys are required. If either company yields no key, offset is reported as
        // false.
        Long companyPk = ErCommonUtils.getPk(company);
        Long costCompanyPk = ErCommonUtils.getPk(costCompany);
        if (companyPk == null || costCompanyPk == null) {
            return false;
        }
        return InvoiceOffsetUtils.deductibleOfTaxPayer(companyPk, costCompanyPk);
    }

    /**
     * 计算是否导入不抵扣联金额。
     *
     * @param costCompany 成本承担公司
     * @return 是否导入
     */
    public static boolean calcNonOffsetImportTaxAmount(DynamicObject costCompany) {
        // Without a cost company key the result defaults to true.
        Long costCompanyPk = ErCommonUtils.getPk(costCompany);
        if (costCompanyPk == null) {
            return true;
        }
        return KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyPk);
    }

    /**
     * 计算发票币别。
     *
     * @param company     公司
     * @param costCompany 成本承担公司
     * @return 发票币别ID
     */
    public static Long calcInvoiceCurrency(DynamicObject company, DynamicObject costCompany) {
        // The config source decides both which company is used and where the currency comes from.
        // When the flag is true, the cost company is used and the currency is read from the
        // invoice cloud config. Otherwise, the bill company is used and the currency is read from
        // system parameters. A missing key or a missing cloud config yields 1L.
        boolean isFromInvoiceCloud = ErStdConfig.getInvoiceConfigFrom();
        Long companyId = isFromInvoiceCloud ? ErCommonUtils.getPk(costCompany) : ErCommonUtils.getPk(company);
        if (companyId == null) {
            return 1L;
        }
        if (isFromInvoiceCloud) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(companyId);
            return config != null ? config.getInvoiceCurrency() : 1L;
        }
        return SystemParamterUtil.getInvoiceEntryCurrency(companyId);
    }

    /**
     * 收集当前页面已录入的发票流水号。
     *
     * @param view 表单视图
     * @return 流水号集合
     */
    public static Set<String> collectCurrentPageInvoiceSerialNos(IFormView view) {
        // Any missing piece yields an immutable empty set: the view, its model, the invoiceentry
        // property or its rows.
        if (view == null || view.getModel() == null) {
            return Collections.emptySet();
        }
        if (view.getModel().getProperty("invoiceentry") == null) {
            return Collections.emptySet();
        }
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("invoiceentry");
        if (entryEntity == null) {
            return Collections.emptySet();
        }
        // Null and empty serial numbers are dropped and duplicates collapse, so two rows with
        // serial number A1 give {A1}.
        return entryEntity.stream()
                .map(invoiceEntryDO -> invoiceEntryDO.getString("serialno"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }
}
