/*
 * Sets up the filter bar of the mailbox configuration list. The company filter defaults to the
 * company of the current org. The provider-type filter gets an "unrestricted" empty item plus one
 * item per active provider. The company F7 selector is limited to orgs whose pattern type is 1 or
 * 2. Failures while loading providers or the company are logged and leave the affected filter as
 * it was.
 */
package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.mailinvoice.EmailProviderConfigHelper;
import kd.fi.er.common.mailinvoice.EmailProviderConfig;

/**
 * <p>邮箱接收配置列表插件。</p>
 */
public class EmailConfigListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(EmailConfigListPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 默认填充当前组织所属公司
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // A null column list means there is nothing to default.
        if (commonFilterColumns == null) {
            return;
        }
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();

            // 自动填充所属公司
            if ("company.id".equalsIgnoreCase(fieldName) || "company.name".equalsIgnoreCase(fieldName)) {
                Long companyId = getCompanyFromCurrentOrg();
                // No default is set when the current org yields no company or a zero id.
                if (companyId != null && companyId != 0L) {
                    filterColumn.setDefaultValue(companyId.toString());
                }
            }

            // 填充邮箱类型下拉
            if ("providertype".equalsIgnoreCase(fieldName)) {
                // Combo items are only set when the column is a CommonFilterColumn, since that
                // cast provides setComboItems.
                if (filterColumn instanceof CommonFilterColumn) {
                    initProviderTypeCombo((CommonFilterColumn) filterColumn);
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        super.filterContainerBeforeF7Select(beforeFilterF7SelectEvent);
        String fieldName = beforeFilterF7SelectEvent.getFieldName();
        // 所属公司过滤仅可选择组织形态类型为 1、2 的组织
        if ("company.id".equals(fieldName)) {
            beforeFilterF7SelectEvent.addCustomQFilter(
                    new QFilter("orgpattern.patterntype", "in", new Object[]{"1", "2"}));
        }
    }

    /**
     * 为过滤栏的邮箱类型字段设置下拉选项
     */
    private void initProviderTypeCombo(CommonFilterColumn filterColumn) {
        try {
            EmailProviderConfig[] providers = EmailProviderConfigHelper.listActive();
            // The capacity is one more than the provider count, to hold the leading empty item.
            List<ComboItem> comboItems = new ArrayList<>(providers.length + 1);

            // 空选项
            ComboItem emptyItem = new ComboItem();
            emptyItem.setCaption(new LocaleString(ResManager.loadKDString("不限", "ShowCompanyListHelper_0", "fi-er-formplugin", new Object[0])));
            // An empty value placed first lets the user apply no provider-type restriction.
            emptyItem.setValue("");
            comboItems.add(emptyItem);

            for (EmailProviderConfig provider : providers) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(provider.getProviderName()));
                item.setValue(provider.getProviderType());
                comboItems.add(item);
            }

            filterColumn.setComboItems(comboItems);
        } catch (Exception e) {
            // On failure the column keeps the items it already had.
            logger.warn("加载邮箱类型下拉选项失败", e);
        }
    }

    // ---------- 所属公司默认取值 ----------

    private Long getCompanyFromCurrentOrg() {
        try {
            Long orgId = RequestContext.get().getOrgId();
            // A missing or zero org gives no company default.
            if (orgId == null || orgId == 0L) {
                return null;
            }
            Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
            if (companyInfo == null) {
                return null;
            }
            // The company id is read from the "id" entry of the returned map.
            return (Long) companyInfo.get("id");
        } catch (Exception e) {
            logger.warn("获取当前用户所属公司失败", e);
            return null;
        }
    }
}
