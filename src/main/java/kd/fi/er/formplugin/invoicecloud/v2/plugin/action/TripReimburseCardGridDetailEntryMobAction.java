/*
 * Handles taps on the invoice number hyperlink of a mobile card-grid detail entry in a trip
 * reimbursement. It collects the serial numbers of invoices related to the tapped expense row and
 * opens them as a list in the mini program. The relation lookup runs against the grandparent view
 * of this form. The invoice cloud configuration comes from the bill's cost company.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TripReimburseCardGridDetailEntryMobAction extends TripReimburseAction {
  public TripReimburseCardGridDetailEntryMobAction(IFormView formView, String pluginName) {
    super(formView, pluginName);
  }


  /**
   * 发票 文本类型超链接字段点击事件
   */
  @Override
  public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex) {
    IDataModel model = formView.getModel();
    // Only the "invoiceno_entry" field reacts; clicks on any other field name do nothing.
    if (StringUtils.equals(fieldName, "invoiceno_entry")) {
      String costCompanyKey = getFieldMappingType().costCompanyKey;
      // The cost company is read from the field that the mapping type names, and it later selects
      // the invoice cloud configuration.
      Object costCompany = model.getValue(costCompanyKey);
      List<String> serialNos = new ArrayList<>();
      DynamicObject rowEntity = model.getEntryRowEntity(this.getEntryKey(), rowIndex);
      // The row's primary key is cast to Long, so a row whose key is not a Long fails here with a
      // ClassCastException.
      InvoiceRelation invoiceRelation = InvoiceUtils2.getInvoiceRelation(formView.getParentView().getParentView(), RelationMainView.VIEW_EXPENSE,
          (Long) rowEntity.getPkValue(), getFieldMappingType());
      // With no relation or no related models, serialNos stays an empty list, and the list page is
      // still opened with it.
      if (invoiceRelation != null && CollectionUtils.isNotEmpty(invoiceRelation.getOtherViewModels())) {
        Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();
        // Related models without a backing dynamic object are dropped. The order of the serial
        // numbers follows the set's iteration order.
        serialNos = otherViewModels.stream().filter(detail -> detail.getDynamicObject() != null).map(detail -> detail.getDynamicObject().getString("serialno"))
            .collect(Collectors.toList());
      }
      ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(plugin, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos, model);
    }
  }
}
