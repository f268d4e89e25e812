/*
 * Attaches before-selection filters to up to four basedata pickers on a bill: the payer picker and
 * the supplier, customer and other-contact-unit pickers. Each filter keeps only enabled records
 * and, when an org id is known, records that org may use. The org is the company or the cost
 * company, chosen by a system parameter read for the company. Both values come from this form's
 * model, or from the parent view's model when this form lacks the control. All values and filters
 * are computed once, when listeners are registered, and the lambdas capture them, so each picker
 * uses the field values present at that moment.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 付（收）款方类型F7过滤
 */
public class BeforePayerTypeF7FilterEdit extends AbstractBillPlugIn{

    private static Log log = LogFactory.getLog(BeforePayerTypeF7FilterEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Building the filters here means they read the model as it stands during listener
        // registration, before any picker is opened.
        payerF7Filter();
    }

    /**
     * 付（收）款方过滤
     */
    private void payerF7Filter() {
        // getControl yields null when the form has no such control; each branch below checks its
        // picker for null before attaching a listener.
        BasedataEdit payerF7 = (BasedataEdit) this.getControl("billpayerid"); // 付（收）款方
        BasedataEdit customerF7 = (BasedataEdit) this.getControl("customer");
        BasedataEdit supplierF7 = (BasedataEdit) this.getControl("supplier");
        BasedataEdit othercontactunitF7 = (BasedataEdit) this.getControl("othercontactunit");

        // Each type stays null when its control is absent, which skips every branch that depends
        // on it.
        Object billPayerType = null;
        Object accountPayerType = null;
        if (this.getControl("billpayertype") != null) {
            billPayerType = this.getModel().getValue("billpayertype");// 付（收）款方类型
        }

        if (this.getControl("payertype") != null) {
            accountPayerType = this.getModel().getValue("payertype");// 付（收）款方类型
        }

        // get company org id
        DynamicObject company = null;
        // When this form has no company control, the parent view's company is used, so a form
        // opened from another one can still be filtered.
        if (this.getControl("company") != null) {
            company = (DynamicObject) this.getModel().getValue("company");
        } else {
            if (this.getView().getParentView().getControl("company") != null) {
                company = (DynamicObject) this.getView().getParentView().getModel().getValue("company");
            }
        }
        // The cast expects the primary key to be a Long; a missing company leaves companyId null,
        // and the org filter for it is then skipped.
        Long companyId = (company == null ? null : (Long) company.getPkValue());

        // get cost company org id
        DynamicObject costCompany = null;
        if (this.getControl("costCompany") != null) {
            costCompany = (DynamicObject) this.getModel().getValue("costCompany");
        } else {
            if (this.getView().getParentView().getControl("costCompany") != null) {
                costCompany = (DynamicObject) this.getView().getParentView().getModel().getValue("costCompany");
            }
        }
        Long costCompanyId = (costCompany == null ? null : (Long) costCompany.getPkValue());

        // The parameter is looked up with companyId, which may be null at this point.
        String publicCurrentUnit = SystemParamterUtil.getPublicCurrentUnit(companyId);
        // RefObject gives the lambdas a holder to read the use org from. With parameter "2" it
        // holds companyId, with any other value costCompanyId; e.g. "1", company 100, cost company
        // 200 gives 200.
        RefObject<Long> userOrg = new RefObject<Long>();
        if ("2".equals(publicCurrentUnit)) {
            userOrg.setValue(companyId);
        } else {
            userOrg.setValue(costCompanyId);
        }

        // This branch uses billpayertype and applies only to the customer, supplier and
        // other-contact-unit types; any other type leaves the payer picker unfiltered here.
        if (billPayerType != null
                && (StringUtils.equals(billPayerType.toString(), PayerTypeEnum.CUSTOMER.getType())
                || StringUtils.equals(billPayerType.toString(), PayerTypeEnum.SUPPLIER.getType()) || StringUtils.equals(
                billPayerType.toString(), PayerTypeEnum.OTHERCONTACTUNIT.getType())) && payerF7 != null) {
            QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter orgfilter = null;
            // Other contact units always take the cost-company branch. For example, parameter "2"
            // with type other contact unit skips the first branch and filters by costCompanyId,
            // while type customer with parameter "2" filters by companyId.
            if ("2".equals(publicCurrentUnit) && !StringUtils.equals(billPayerType.toString(), PayerTypeEnum.OTHERCONTACTUNIT.getType())) {
                if (companyId != null) {
                    orgfilter = BaseDataServiceHelper.getBaseDataFilter(billPayerType.toString(), companyId);
                }
            } else {
                if (costCompanyId != null) {
                    orgfilter = BaseDataServiceHelper.getBaseDataFilter(billPayerType.toString(), costCompanyId);
                }
            }
            // With no usable org id, only the enable condition remains.
            if (orgfilter != null) {
                finalFilter.and(orgfilter);
            }
            // The listener runs each time the picker is about to open, so the same captured filter
            // is applied on every open.
            payerF7.addBeforeF7SelectListener((event) -> {
                ListShowParameter payerF7Param = (ListShowParameter) (event.getFormShowParameter());
                // 根据useOrgId获取对应的过滤条件
                if (userOrg.getValue() != null) {
                    // The use org is set only when known; otherwise the list keeps whatever use
                    // org it already had.
                    payerF7Param.setUseOrgId(userOrg.getValue());// 基础资料数据权限使用组织
                }
                // Clearing first drops any filters other listeners put on the list parameter, so
                // only the enable/org filter is left.
                payerF7Param.getListFilterParameter().getQFilters().clear();
                payerF7Param.getListFilterParameter().getQFilters().add(finalFilter);
            });
        }
        // The supplier, customer and other-contact-unit branches read payertype rather than
        // billpayertype. They are independent of the payer branch above, so a form can have
        // filters on both the payer picker and one of these.
        if (accountPayerType != null && StringUtils.equals(accountPayerType.toString(), PayerTypeEnum.SUPPLIER.getType()) && supplierF7 != null) {
            QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter orgfilter = null;
            if ("2".equals(publicCurrentUnit)) {
                if (companyId != null) {
                    orgfilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.SUPPLIER.getType(), companyId);
                }
            } else {
                if (costCompanyId != null) {
                    orgfilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.SUPPLIER.getType(), costCompanyId);
                }
            }
            if (orgfilter != null) {
                finalFilter.and(orgfilter);
            }
            supplierF7.addBeforeF7SelectListener((event) -> {
                ListShowParameter payerF7Param = (ListShowParameter) (event.getFormShowParameter());
                payerF7Param.getListFilterParameter().getQFilters().clear();
                // 根据useOrgId获取对应的过滤条件
                if (userOrg.getValue() != null) {
                    payerF7Param.setUseOrgId(userOrg.getValue());// 基础资料数据权限使用组织
                }
                // The supplier field's filter configured in er_publicreimbursebill metadata is
                // read on every open, whichever bill this plugin is attached to, and combined with
                // the enable/org filter.
                QFilter metaDataFilter = this.getMetaDataFilter("er_publicreimbursebill", "supplier", "bd_supplier");
                payerF7Param.getListFilterParameter().getQFilters().add(finalFilter.copy().and(metaDataFilter));
            });
        }
        // Org choice matches the supplier branch: company with parameter "2", otherwise cost
        // company.
        if (accountPayerType != null && StringUtils.equals(accountPayerType.toString(), PayerTypeEnum.CUSTOMER.getType()) && customerF7 != null) {
            QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter orgfilter = null;
            if ("2".equals(publicCurrentUnit)) {
                if (companyId != null) {
                    orgfilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.CUSTOMER.getType(), companyId);
                }
            } else {
                if (costCompanyId != null) {
                    orgfilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.CUSTOMER.getType(), costCompanyId);
                }
            }
            if (orgfilter != null) {
                finalFilter.and(orgfilter);
            }
            customerF7.addBeforeF7SelectListener((event) -> {
                ListShowParameter payerF7Param = (ListShowParameter) (event.getFormShowParameter());
                payerF7Param.getListFilterParameter().getQFilters().clear();
                if (userOrg.getValue() != null) {
                    payerF7Param.setUseOrgId(userOrg.getValue());// 基础资料数据权限使用组织
                }
                payerF7Param.getListFilterParameter().getQFilters().add(finalFilter);
            });
        }
        if (accountPayerType != null && StringUtils.equals(accountPayerType.toString(), PayerTypeEnum.OTHERCONTACTUNIT.getType()) && othercontactunitF7 != null) {
            QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter orgfilter = null;
            // Here the org filter is applied only when the parameter is exactly "1", so any other
            // value leaves just the enable condition, although the use org is still set from
            // userOrg.
            if ("1".equals(publicCurrentUnit) && costCompanyId != null) {
                orgfilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.OTHERCONTACTUNIT.getType(), costCompanyId);
            }
            if (orgfilter != null) {
                finalFilter.and(orgfilter);
            }
            othercontactunitF7.addBeforeF7SelectListener((event) -> {
                ListShowParameter payerF7Param = (ListShowParameter) (event.getFormShowParameter());
                payerF7Param.getListFilterParameter().getQFilters().clear();
                if (userOrg.getValue() != null) {
                    payerF7Param.setUseOrgId(userOrg.getValue());// 基础资料数据权限使用组织
                }
                payerF7Param.getListFilterParameter().getQFilters().add(finalFilter);
            });
        }
    }

    /**
     * 从元数据取值的外部过滤
     */
    private QFilter getMetaDataFilter(String entityId, String key, String baseEntityId) {
        // The entity number is turned into a form id, and the runtime metadata loaded for it is
        // searched for the item whose key matches. That item is cast to BasedataField, so the key
        // must name a basedata field.
        String formId = MetadataDao.getIdByNumber(entityId, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        BasedataField field =
                (BasedataField) entityItems.stream().filter(e -> e.getKey().equals(key)).findAny().orElse(null);
        if (field != null) {
            FilterCondition fc = field.getFilter();
            if (fc != null) {
                // The stored filter condition is built against the target basedata entity type, so
                // its field names resolve against that entity, e.g. bd_supplier.
                FilterBuilder filterBuilder =
                        new FilterBuilder(MetadataServiceHelper.getDataEntityType(baseEntityId), fc, true);
                filterBuilder.buildFilter(true);
                if (filterBuilder.getQFilter() != null) {
                    return filterBuilder.getQFilter();
                }
            }
        }
        // Null means no field with that key, no configured condition, or a condition that produced
        // no QFilter.
        return null;
    }
}
