/*
 * Handles the close of a mobile invoice picker opened for one trip. It turns the picked ids into
 * serial numbers from the parent bill's invoice entry and queries those invoices from the invoice
 * pool. The invoices then go through a fixed chain of services that share one InvoiceContext and
 * write invoice and expense rows onto the parent bill. buildContext fills that context's config
 * and lookup caches before the chain runs. Afterwards the parent's header, the matching trip row,
 * its detail rows and three invoice entries are copied back into the current mobile form, field by
 * field, through loadDataEntity and setFieldValue.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.OrgGroup;
import kd.fi.er.business.invoicecloud.v2.UnitGroup;
import kd.fi.er.business.invoicecloud.v2.UserGroup;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceToInvoiceEntryBoCompensationServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.NewTripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateNewTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceRelationServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InterTripUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;
import kd.fi.er.formplugin.util.EntryCopyUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报销行程半选择发票
 */
public class NewTripReimOneHalfSelectInvoiceMobHandler extends AbstractReimSelectInvoiceHandler {

    public NewTripReimOneHalfSelectInvoiceMobHandler(FireAction action) {
        super(action);
    }


    @Override
    public Map<String, Object> getOpenFormCustomParams() {
        // Options for the picker form: the filter is hidden, already selected invoices are
        // excluded, and the confirm label comes from the resource bundle.
        Map<String, Object> param = new HashMap<>();
        param.put("showFilter", false);
        param.put("containselected", false);
        String message = ResManager.loadKDString("确认","ER-D-507213", "fi-er-formplugin");
        param.put("confirmName", message);

        List<Map<String, Object>> orderByFields = new ArrayList<>(); // 排序依据

        // Sort keys run in fieldSeq order: invoice date first (1), then carrier date (2), both
        // descending as set by "orderby" below.
        Map<String, Object> orderByField_invoiceDate = new HashMap<>();
        orderByField_invoiceDate.put("fieldName", "invoicedate");
        orderByField_invoiceDate.put("fieldType", "Date");
        orderByField_invoiceDate.put("fieldSeq", 1);
        Map<String, Object> orderByField_carrierDate = new LinkedHashMap<>();
        orderByField_carrierDate.put("fieldName", "carrierdate");
        orderByField_carrierDate.put("fieldType", "Date");
        orderByField_carrierDate.put("fieldSeq", 2);
        orderByFields.add(orderByField_invoiceDate);
        orderByFields.add(orderByField_carrierDate);
        param.put("orderbyfields", orderByFields);
        param.put("orderby", "desc");

        return param;
    }

    @Override
    public void executeCloseCallBackAction(Object returnData) {

        // returnData is cast to a Map holding a Set<Long> under selectedInvoiceIds; a null or
        // empty selection returns before either form is touched.
        Map<String, Object> returnMap = (Map) returnData;
        Set<Long> selectedInvoiceIds = (Set<Long>) returnMap.get("selectedInvoiceIds");
        if (CollectionUtils.isEmpty(selectedInvoiceIds)) {
            return;
        }

        IFormView curView = getView();
        IFormView parentView = curView.getParentView();
        IDataModel curModel = curView.getModel();
        IDataModel pModel = parentView.getModel();
        // tripIndex selects the parent's trip row further down and is also passed to the trip
        // entry creation service.
        int tripIndex = InterTripUtils.getTrueTripIndex(curView);

        // 外部入口：父界面
        DynamicObject dataEntity = pModel.getDataEntity(true);
        DynamicObjectCollection invoiceEntry = pModel.getEntryEntity("invoiceentry");

        // Only parent invoice rows whose primary key is in the selection add a serial number, so a
        // picked id with no row in the parent entry adds nothing.
        List<String> serialNos = invoiceEntry.stream()
                .filter(invoice -> selectedInvoiceIds.contains(invoice.getPkValue()))
                .map(invoice -> invoice.getString("serialno"))
                .collect(Collectors.toList());

        QueryInvoiceReqExtParam param = new QueryInvoiceReqExtParam();
        param.setBillId(String.valueOf(dataEntity.getPkValue()));
        param.setSerialNos(serialNos);

        // The pool query is scoped by this bill's id and by the cost company's pk as the invoice
        // org.
        Object costCompany = dataEntity.get(TripReimburseInvoiceMappingType.getInvoiceBillMappingType().costCompanyKey);
        param.setInvoiceOrgId(ErCommonUtils.getPk(costCompany));
        List<InvoiceVO> invoiceVOS = InvoiceService.getInstanceService().queryInvoicesBySerialNos(new InvoiceServiceProxyDynamicObject(dataEntity), param);
        if (CollectionUtils.isEmpty(invoiceVOS)) {
            // An empty result aborts with a business exception before any service runs, so neither
            // bill has been changed at that point.
            throw new KDBizException(ResManager.loadKDString("未在发票池中查询到发票。", "ER-D-228043", "fi-er-formplugin"));
        }
        // 构建
        InvoiceContext invoiceContext = buildContext(dataEntity, invoiceVOS);
        // 执行
        new NewTripRemoveSameItemServiceImpl(invoiceContext).process();
        // Together with the remove step just above, these services run in order on the same
        // invoiceContext, each seeing the context as the earlier ones left it; reordering them
        // changes what the later steps receive.
        new PreHandleInvoiceServiceImpl(invoiceContext).process();
        new CopyInvoiceToInvoiceEntryBoCompensationServiceImpl(invoiceContext).process();
        new OffsetAmountInvoiceServiceImpl(invoiceContext).process();
        new MappingItemWithOrgInvoiceService(invoiceContext,dataEntity).process();
        // The merge step is given the parent model and this view's entity id, which lets it write
        // into the parent bill.
        new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), pModel).process();
        new CreateInvoiceRelationServiceImpl(invoiceContext).process();
        new CreateNewTripItemEntryServiceImpl(invoiceContext, tripIndex).process();

        // After the parent has been updated, its header values are copied into the current model;
        // loadDataEntity skips entry properties, so the trip and invoice entries are handled
        // separately below.
        curView.sendFormAction(parentView);
        loadDataEntity(curModel.getDataEntity(), pModel.getDataEntity());

        DynamicObject curDataEntity = curModel.getDataEntity(true);
        DynamicObjectCollection curTrip = curDataEntity.getDynamicObjectCollection("tripentry");
        // The current form keeps its trip as tripentry row 0, while the matching parent row sits
        // at tripIndex; get throws if either row is missing.
        DynamicObject curTripDynamicObject = curTrip.get(0);

        DynamicObject pDataEntity = pModel.getDataEntity(true);
        DynamicObjectCollection pTrip = pDataEntity.getDynamicObjectCollection("tripentry");
        DynamicObject pTripDynamicObject = pTrip.get(tripIndex);

        // 行程
        loadDataEntity(curTripDynamicObject, pTripDynamicObject);
        // 明细
        DynamicObjectCollection pDetailEntry = pTripDynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection curDetailEntry = curTripDynamicObject.getDynamicObjectCollection("entryentity");
        // Clearing first makes the current detail rows mirror the parent's rows in the same order,
        // each new row taking the parent row's id through setFieldValue.
        curDetailEntry.clear();
        for (DynamicObject pDetailEntity : pDetailEntry) {
            DynamicObject curDetailEntity = curDetailEntry.addNew();
            loadDataEntity(curDetailEntity, pDetailEntity);
        }

        // The trip entry was changed in place, so the model's entry cache is refreshed from it.
        curModel.updateEntryCache(curTrip);

        // 发票
        Set<String> loadInvoiceEntrySet = Sets.newHashSet();
        // These three invoice entries are copied whole from the parent model into the current
        // model.
        loadInvoiceEntrySet.add("invoiceentry");
        loadInvoiceEntrySet.add("invoiceitementry");
        loadInvoiceEntrySet.add("invoiceandexpense");

        EntryCopyUtil.copyEntry2TargetEntry(pModel, curModel, loadInvoiceEntrySet);

        curView.updateView();
    }


    /**
     * Creates a new context and fills its InvoiceConfig from the applicant company, the cost
     * company and ErStdConfig settings. It then loads lookup groups into the context's DB cache:
     * all invoice types, users matched by passenger name, orgs and suppliers matched by buyer,
     * seller or invoicing party name, and all measure units.
     */
    private InvoiceContext buildContext(DynamicObject dataEntity, List<InvoiceVO> invoiceVOS) {
        InvoiceContext invoiceContext = new InvoiceContext();
        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();

        // 是否抵扣税额,申请人法人vs费用法人
        Object company = dataEntity.get(TripReimburseInvoiceMappingType.getInvoiceBillMappingType().companyKey);
        Long companyId = ErCommonUtils.getPk(company);

        Object costCompany = dataEntity.get(TripReimburseInvoiceMappingType.getInvoiceBillMappingType().costCompanyKey);
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        // Whether tax can be offset depends on both pks, the applicant's company and the cost
        // company.
        boolean taxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(companyId, costCompanyId);
        invoiceConfig.setOrgOffset(taxPayer);
        // 是否导入不抵扣的税额
        boolean importTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        invoiceConfig.setImportNonDeductionTaxAmount(importTaxAmount);

        invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
        invoiceConfig.setExpenseDateValue(ErStdConfig.getExpenseDateValue());
        invoiceConfig.setInvoiceCurrencyId(this.getInvoiceCurrency(companyId, costCompanyId));
        invoiceConfig.setMustRelateExpenseItem(ErStdConfig.getInvoiceMustWithExpense());
        invoiceConfig.setPreciseMatch(ErStdConfig.getInvoiceAutoMappingItem());
        invoiceConfig.setOutLog(ErStdConfig.getImportInvoiceOutLog());

        invoiceContext.setView(this.getView());
        invoiceContext.setExtView(this.getView().getParentView());
        invoiceContext.setInvoiceVOs(invoiceVOS);
        invoiceContext.setCostCompanyId(costCompanyId);

        InvoiceTypeGroup invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        invoiceContext.getDbCache().setInvoiceTypeGroup(invoiceTypeGroup);

        // Passenger names go to the user lookup as a plain list, so duplicates are kept.
        List<String> passengerNames = invoiceVOS.stream().map(InvoiceVO::getPassengerName)
                .collect(Collectors.toList());
        List<DynamicObject> userDOs = UserServiceHelper.getUserByNames(passengerNames);
        UserGroup userGroup = new kd.fi.er.business.invoicecloud.v2.UserGroup(userDOs);
        invoiceContext.getDbCache().setUserGroup(userGroup);

        // Buyer, seller and invoicing party names are merged into one set, so a name that appears
        // in more than one role is queried only once; the same set filters both bos_org and
        // bd_supplier.
        Set<String> orgNameSet = new HashSet<>();
        Set<String> buyerNameSet = invoiceVOS.stream().map(InvoiceVO::getBuyerName)
                .collect(Collectors.toSet());
        Set<String> salerNameSet = invoiceVOS.stream().map(InvoiceVO::getSalerName)
                .collect(Collectors.toSet());
        Set<String> partyName = invoiceVOS.stream().map(InvoiceVO::getInvoicingPartyName)
                .collect(Collectors.toSet());
        orgNameSet.addAll(buyerNameSet);
        orgNameSet.addAll(salerNameSet);
        orgNameSet.addAll(partyName);
        DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("name", "in", orgNameSet)});
        DynamicObjectCollection supplierCollection = QueryServiceHelper.query("bd_supplier", "id,name", new QFilter[]{new QFilter("name", "in", orgNameSet)});
        OrgGroup orgGroup = new kd.fi.er.business.invoicecloud.v2.OrgGroup(orgCollection, supplierCollection);
        invoiceContext.getDbCache().setOrgGroup(orgGroup);

        // An empty filter array loads every measure unit row.
        DynamicObjectCollection unitCollection = QueryServiceHelper.query("bd_measureunits", "id,name", new QFilter[]{});
        UnitGroup unitGroup = new kd.fi.er.business.invoicecloud.v2.UnitGroup(unitCollection);
        invoiceContext.getDbCache().setUnitGroup(unitGroup);

        return invoiceContext;
    }

    /**
     * Reads the org from the config source: the cost company when
     * ErStdConfig.getInvoiceConfigFrom() is true, otherwise the applicant company. A null org
     * gives 1L. Under the invoice cloud source, a missing config also gives 1L, otherwise the
     * configured currency is used. For example, with the cloud source and a null costCompanyId the
     * result is 1L, even if companyId is set.
     */
    private Long getInvoiceCurrency(Long companyId, Long costCompanyId) {
        boolean isFromInvoiceCloud = ErStdConfig.getInvoiceConfigFrom();
        Long orgId = isFromInvoiceCloud ? costCompanyId : companyId;
        if (orgId == null) {
            return 1L;
        } else if (isFromInvoiceCloud) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
            return config != null ? config.getInvoiceCurrency().longValue() : 1L;
        } else {
            return SystemParamterUtil.getInvoiceEntryCurrency(orgId);
        }
    }

    /**
     * Copies every non-entry property that exists by name on both objects from the parent object
     * to the current one. Nested entries are never overwritten here, and properties that exist
     * only on the current side keep their values.
     */
    private void loadDataEntity(DynamicObject curDataEntity, DynamicObject pDataEntity) {

        DataEntityPropertyCollection props = curDataEntity.getDataEntityType().getProperties();
        for (IDataEntityProperty curProp : props) {
            if (pDataEntity.containsProperty(curProp.getName())) {

                // 明细除外
                if (curProp instanceof EntryProp) {
                    continue;
                }
                IDataEntityProperty prop = props.get(curProp.getName());
                setFieldValue(prop.getName(), curDataEntity, pDataEntity);
            }
        }

    }

    /**
     * id takes the source's primary key, so the copied row shares the parent row's identity. seq
     * is skipped so the target keeps its own row number. Every other property is set from the
     * source's get.
     */
    private void setFieldValue(String propName, DynamicObject newEntity, DynamicObject sourceEntity) {
        if ("id".equals(propName)) {
            newEntity.set(propName, sourceEntity.getPkValue());
        } else if ("seq".equals(propName)) {
            // 序号不复制
        } else {
            newEntity.set(propName, sourceEntity.get(propName));
        }

    }
}
