/*
 * Handles the close of the invoice selection form for new trip reimbursement and turns the chosen
 * invoice entry rows into trip item entries on the current bill. The open parameters hide the
 * filter and sort by invoice date, then carrier date, descending. On close, the selected row ids
 * are mapped to serial numbers, and the invoices are queried again by serial number for this bill
 * and cost company. buildContext then loads configuration and name-keyed lookup caches into one
 * InvoiceContext. That context goes through a fixed chain of services, which ends by creating item
 * entries under the trip row that was current when the callback started.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.fi.er.business.invoicecloud.v2.util.InvoiceContextHelper;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;

import org.apache.commons.collections.CollectionUtils;

public class NewTripReimSelectInvoiceBuildTravelPcHandler extends AbstractReimSelectInvoiceHandler {


    public NewTripReimSelectInvoiceBuildTravelPcHandler(FireAction action) {
        super(action);
    }

    @Override
    public Map<String, Object> getOpenFormCustomParams() {
        // Every entry is a constant, so each call returns a new map with the same content.
        Map<String, Object> param = new HashMap<>();
        param.put("showFilter",false);
        // 是否显示轻单据开关
        param.put("containselected",false);

        String message = ResManager.loadKDString("确认", "ER-D-507213",
                "fi-er-formplugin");

        param.put("confirmName",message);
        // 构建默认排序字段与序号
        List<Map<String, Object>> orderByFields = new ArrayList<>();

        // LinkedHashMap keeps fieldName, fieldType and fieldSeq in insertion order. fieldSeq 1
        // makes invoicedate the first sort field, and carrierdate with fieldSeq 2 the second.
        Map<String, Object> orderByField_invoiceDate = new LinkedHashMap<>();
        orderByField_invoiceDate.put("fieldName","invoicedate");
        orderByField_invoiceDate.put("fieldType","Date");
        orderByField_invoiceDate.put("fieldSeq",1);

        Map<String, Object> orderByField_carrierDate = new LinkedHashMap<>();
        orderByField_carrierDate.put("fieldName","carrierdate");
        orderByField_carrierDate.put("fieldType","Date");
        orderByField_carrierDate.put("fieldSeq",2);


        orderByFields.add(orderByField_invoiceDate);
        orderByFields.add(orderByField_carrierDate);

        param.put("orderbyfields",orderByFields);
        //默认倒序
        param.put("orderby","desc");

        return param;
    }

    @Override
    public void executeCloseCallBackAction(Object returnData){
        // The callback data is cast to a map without a check. A missing or empty
        // selectedInvoiceIds set ends the method before the view is touched.
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        Set<Long> selectedInvoiceIds = (Set<Long>) returnMap.get("selectedInvoiceIds");

        if (CollectionUtils.isEmpty(selectedInvoiceIds)) {
            return;
        }

        IFormView curView = this.getView();
        IDataModel curModel = curView.getModel();

        // The focused trip entry row index is read before any service runs and is handed to the
        // final entry-creation step.
        int tripIndex = curModel.getEntryCurrentRowIndex("tripentry");

        // 当前单据
        DynamicObject dataEntity = curModel.getDataEntity(true);
        DynamicObjectCollection invoiceEntry = curModel.getEntryEntity("invoiceentry");

        // The selected ids are matched against primary keys of rows already in invoiceentry. An id
        // with no matching row adds no serial number, and serial numbers keep the order of the
        // entry rows.
        List<String> serialNos = invoiceEntry.stream().filter(invoice -> selectedInvoiceIds.contains(invoice.getPkValue()))
                .map(invoice -> invoice.getString("serialno")).collect(Collectors.toList());

        //根据流水号查询
        QueryInvoiceReqExtParam param = new QueryInvoiceReqExtParam();
        // The query is scoped by bill id, the collected serial numbers and the primary key of the
        // cost company read from the bill.
        param.setBillId(String.valueOf(dataEntity.getPkValue()));
        param.setSerialNos(serialNos);
        Object costCompany = dataEntity.get(TripReimburseInvoiceMappingType.getInvoiceBillMappingType().costCompanyKey);
        param.setInvoiceOrgId(ErCommonUtils.getPk(costCompany));
        // The returned InvoiceVO list is the only invoice data the context is built from.
        List<InvoiceVO> invoiceVOS = InvoiceService.getInstanceService().queryInvoicesBySerialNos(new InvoiceServiceProxyDynamicObject(dataEntity), param);

        // The context is built before the snapshot of existing invoice entry rows, and the
        // snapshot is taken before deduplication, so it reflects the entry as it was when the
        // callback began.
        InvoiceContext invoiceContext = buildContext(dataEntity, invoiceVOS);
        // 构建发票行快照
        invoiceContext.setExistingInvoiceEntrySnapshot(InvoiceContextHelper.buildInvoiceEntrySnapshot(curModel, new String[]{"invoicetripstation"}));

        //去重服务
        NewTripRemoveSameItemServiceImpl newTripRemoveSameItemService = new NewTripRemoveSameItemServiceImpl(invoiceContext);
        // This service and every service below receive the same invoiceContext object and are
        // called one after another in this fixed sequence. Reordering them changes what each one
        // finds in the context.
        newTripRemoveSameItemService.process();

        // 使用PreHandleInvoiceService统一处理预处理
        PreHandleInvoiceServiceImpl preHandleInvoiceService = new PreHandleInvoiceServiceImpl(invoiceContext);
        preHandleInvoiceService.process();


        CopyInvoiceToInvoiceEntryBoCompensationServiceImpl copyInvoiceToInvoiceEntryBo = new CopyInvoiceToInvoiceEntryBoCompensationServiceImpl(invoiceContext);
        // The copy step runs between pre-handling and offset processing.
        copyInvoiceToInvoiceEntryBo.process();


        OffsetAmountInvoiceServiceImpl offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        offsetAmountInvoiceService.process();


        //映射匹配币别、税率、消费事项、消费类型
        MappingItemWithOrgInvoiceService mappingItemWithOrgInvoiceService = new MappingItemWithOrgInvoiceService(invoiceContext,dataEntity);
        // Mapping is the only step besides buildContext that gets the bill's data entity directly.
        mappingItemWithOrgInvoiceService.process();

        //合并
        MergeInvoiceServiceImpl mergeInvoiceService = new MergeInvoiceServiceImpl(invoiceContext,getView().getEntityId(),curModel);
        // Merging receives the form's entity id and the live model, in addition to the context.
        mergeInvoiceService.process();

        // 处理发票关联业务
        CreateInvoiceRelationServiceImpl createInvoiceRelationService = new CreateInvoiceRelationServiceImpl(invoiceContext);
        // Invoice relations are created after merging, so they are built from the merged result in
        // the context.
        createInvoiceRelationService.process();

        CreateNewTripItemEntryServiceImpl createNewTripItemEntryService =
            new CreateNewTripItemEntryServiceImpl(invoiceContext,tripIndex);
        // This is the last step, and it uses the trip row index captured at the start of the
        // callback.
        createNewTripItemEntryService.process();

    }

    /**
     * Builds a new InvoiceContext. It fills its InvoiceConfig from company, cost company and
     * standard settings. It attaches the view, the queried invoices and the cost company id. It
     * preloads DB caches for invoice types, users, orgs, suppliers and units.
     */
    private InvoiceContext buildContext(DynamicObject dataEntity, List<InvoiceVO> invoiceVOS) {
        InvoiceContext invoiceContext = new InvoiceContext();
        // 发票解析配置
        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
        // 是否增值税减免
        Object company = dataEntity.get(TripReimburseInvoiceMappingType.getInvoiceBillMappingType().companyKey);
        Long companyId = ErCommonUtils.getPk(company);
        Object costCompany = dataEntity.get(TripReimburseInvoiceMappingType.getInvoiceBillMappingType().costCompanyKey);
        Long costCompanyId = ErCommonUtils.getPk(costCompany);

        // Deduction eligibility is decided from both the company id and the cost company id.
        boolean taxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(companyId, costCompanyId);
        invoiceConfig.setOrgOffset(taxPayer);
        // 是否不含税导入
        boolean importTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        invoiceConfig.setImportNonDeductionTaxAmount(importTaxAmount);
        invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
        //费用日期取值规则
        invoiceConfig.setExpenseDateValue(ErStdConfig.getExpenseDateValue());
        // The currency comes from getInvoiceCurrency, which falls back to 1 when no org or
        // configuration is available.
        invoiceConfig.setInvoiceCurrencyId(this.getInvoiceCurrency(companyId, costCompanyId));
        //发票必须关联费用
        invoiceConfig.setMustRelateExpenseItem(ErStdConfig.getInvoiceMustWithExpense());
        //系统根据消费事项与发票明细用户进行消费类型自动映射
        invoiceConfig.setPreciseMatch(ErStdConfig.getInvoiceAutoMappingItem());
        //发票导入未匹配数据输出控制
        invoiceConfig.setOutLog(ErStdConfig.getImportInvoiceOutLog());

        // The same view is set as both the view and the extView of the context.
        invoiceContext.setView(getView());
        invoiceContext.setExtView(getView());
        invoiceContext.setInvoiceVOs(invoiceVOS);
        invoiceContext.setCostCompanyId(costCompanyId);

        // 缓存
        InvoiceTypeGroup invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        invoiceContext.getDbCache().setInvoiceTypeGroup(invoiceTypeGroup);

        // Passenger names are collected as a list, so repeated names are passed on unchanged.
        // Users are looked up by name, not by id.
        List<String> passengerNames = invoiceVOS.stream()
            .map(InvoiceVO::getPassengerName)
            .collect(Collectors.toList());
        List<DynamicObject> userDOs = UserServiceHelper.getUserByNames(passengerNames);

        UserGroup userGroup = new UserGroup(userDOs);
        invoiceContext.getDbCache().setUserGroup(userGroup);

        // Buyer, seller and invoicing party names are merged into one set, so duplicates collapse
        // and one name list drives both the bos_org and bd_supplier queries. For example, buyer A,
        // seller B and party B give {A, B}.
        Set<String> orgNameSet = new HashSet<>();
        Set<String> buyerNameSet = invoiceVOS.stream().map(InvoiceVO::getBuyerName).collect(Collectors.toSet());
        Set<String> salerNameSet = invoiceVOS.stream().map(InvoiceVO::getSalerName).collect(Collectors.toSet());
        // 对开票方进行查询
        Set<String> partyName = invoiceVOS.stream().map(InvoiceVO::getInvoicingPartyName).collect(Collectors.toSet());
        orgNameSet.addAll(buyerNameSet);
        orgNameSet.addAll(salerNameSet);
        orgNameSet.addAll(partyName);
        // Only id and name are read. OrgGroup receives the org and supplier results together.
        DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[]{new QFilter("name", "in", orgNameSet)});

        // 查询供应商
        DynamicObjectCollection supplierCollection = QueryServiceHelper.query("bd_supplier", "id,name",
                new QFilter[]{new QFilter("name", "in", orgNameSet)});

        OrgGroup orgGroup = new OrgGroup(orgCollection,supplierCollection);
        invoiceContext.getDbCache().setOrgGroup(orgGroup);


        // 查询计量单位
        DynamicObjectCollection unitCollection =
            QueryServiceHelper.query("bd_measureunits", "id,name", new QFilter[] {});

        UnitGroup unitGroup = new UnitGroup(unitCollection);
        invoiceContext.getDbCache().setUnitGroup(unitGroup);


        return invoiceContext;
    }


    /**
     * 获取发票上的币别
     */
    private Long getInvoiceCurrency(Long companyId, Long costCompanyId) {
        // The invoice-cloud switch chooses the org: the cost company when true, the company when
        // false. A null chosen org returns 1, so with the switch true and costCompanyId null the
        // result is 1 even when companyId is set. A missing invoice-cloud config also gives 1.
        // Otherwise the configured invoice currency or the system parameter for that org is
        // returned.
        boolean isFromInvoiceCloud = ErStdConfig.getInvoiceConfigFrom();
        Long orgId = isFromInvoiceCloud ? costCompanyId : companyId;
        if (orgId == null) {
            return 1L;
        }
        if (isFromInvoiceCloud) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
            return config != null ? config.getInvoiceCurrency().longValue() : 1L;
        }
        return SystemParamterUtil.getInvoiceEntryCurrency(orgId);
    }
}
