/*
 * Restricts the list to records whose billtype equals "3" by adding that condition to the filters
 * the list already applies.
 */
package kd.fi.er.formplugin.invoicecloud.mapping;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 差旅申请单行上报销事由硬编码处理
 */
public class TaxCodeReflectItemForExpPurposeListPlugin extends AbstractListPlugin{
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("billtype","=","3"));
    }
}
