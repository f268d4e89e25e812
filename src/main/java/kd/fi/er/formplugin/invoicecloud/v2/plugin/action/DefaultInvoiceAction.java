/*
 * Fallback invoice action for entities the factory does not match. The mapping type is looked up
 * from the view's entity id. Almost every deletion, adjustment, enable and property-change hook is
 * a no-op, so invoice events on these bills change no expense, item or tax data.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

/**
 * 默认处理事件的layer
 */
public class DefaultInvoiceAction extends CommonAction {
    public DefaultInvoiceAction(IFormView formView, String pluginName) {
        super(formView, pluginName);
    }

    @Override
    public InvoiceBillMappingType getFieldMappingType() {
        // The mapping type is looked up by entity id and may be null for entities without one.
        return ErEntityTypeUtils.getInvoiceMappingType(formView.getEntityId());
    }

    @Override
    public void deleteInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        //默认不删除发票明细
    }


    @Override
    public String getEntryKey() {
        InvoiceBillMappingType mappingType = getFieldMappingType();
        // With no mapping type, the expense entry key is an empty string.
        if (mappingType == null) {
            return "";
        }
        return mappingType.expenseEntityKey;
    }

    @Override
    public void deleteMapInvoice(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        //默认不删除已匹配的发票
    }

    @Override
    protected void updateTaxDetails(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        //默认不更新税务明细
    }

    /**
     * Returns null rather than an empty map, so callers get no adjustment result from this action.
     */
    @Override
    public Map<Long, AdjustItemEntryModel> adjustAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        //默认不调整发票明细
        return null;
    }

    @Override
    public void unLockHeadIsCurrency(IFormView view) {
        //默认不处理
    }

    @Override
    public void deleteInvoiceItemIndexs(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        //默认不删除发票明细
    }

    @Override
    public void autoDeleteInvoice(IFormView view) {
        //默认不删除发票
    }

    /**
     * Enabling or disabling the invoice cloud makes no change to the view here.
     */
    @Override
    public void setInvoiceCloudEnable(IFormView view, boolean isEnable) {

    }

    /**
     * Nothing is done when the invoice feature is disabled.
     */
    @Override
    public void processWhenInvoiceIsDisable(IFormView view) {

    }

    /**
     * Property changes are ignored, so field edits trigger no invoice handling for these bills.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }
}
