package kd.fi.er.formplugin.daily;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Base of lists filtered by company: the filter panel's company column starts at the company of
 * the current organization, and its F7 offers only organizations of a company pattern (1, 2).
 */
public class ShowCompanyListPlugin extends AbstractListPlugin {

    private static final String COMPANY_FILTER = "company.id";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(RequestContext.get().getOrgId());
        if (company == null) {
            return;
        }
        for (FilterColumn column : args.getCommonFilterColumns()) {
            if (COMPANY_FILTER.equals(column.getFieldName())) {
                column.setDefaultValue(String.valueOf(company.get("id")));
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (COMPANY_FILTER.equals(args.getFieldName())) {
            args.addCustomQFilter(new QFilter("orgpattern.patterntype", "in", new Object[]{"1", "2"}));
        }
    }
}
