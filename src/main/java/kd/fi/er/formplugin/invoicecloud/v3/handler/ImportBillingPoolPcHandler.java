/*
 * Lets a reimbursement form import entries from a billing pool. Before the picker opens, it checks
 * that the cost company has a billing pool configuration. It then opens a modal lookup list over
 * er_select_billingpool, and on close it loads the chosen er_billingpool records, converts them to
 * JSON and hands them to the inherited write service. The lookup receives the cost company, org,
 * company, the optional bill payer, the billing pool ids already in the invoice entry, and the
 * user names whose pool data may be offered. Those names are the current user plus any
 * co-reimbursers or travellers, found through getBillKey and read by collectNames.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.invoicecloud.v3.model.BeforeOpenFormEvent;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 导入账单池数据
 */
public class ImportBillingPoolPcHandler extends AbstractReimSelectInvoiceHandler {

    private static final Log log = LogFactory.getLog(ImportBillingPoolPcHandler.class);

    public ImportBillingPoolPcHandler(FireAction action) {
        super(action);
    }

    @Override
    public void beforeOpenInvoiceForm(BeforeOpenFormEvent e) {
        IDataModel model = this.getView().getModel();
        Object costCompany = model.getValue("costcompany");
        // 控制查询必须启用了的
        List<BillingPoolConfigModel> configModels = BillingPoolConfigUtils.queryPoolConfigs(ErCommonUtils.getPk(costCompany));
        // A null or empty config list means the cost company has no usable pool, so opening is
        // cancelled; any config lets it proceed.
        if (CollectionUtils.isEmpty(configModels)) {
            // 当前组织未启用账单池配置，请先启用
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未启用账单池配置，请先启用。", "ER-D-611230", "fi-er-formplugin", new Object[0]));
            // Subclasses test isCancel after calling this method, so this flag also stops their
            // extra checks.
            e.setCancel(true);
        }
    }

    @Override
    public void handleSelection(FireAction action) {
        IDataModel model = this.getView().getModel();
        Object costCompany = model.getValue("costcompany");
        Object org = model.getValue("org");
        Object company = model.getValue("company");
        ListShowParameter listShowParameter = new ListShowParameter();
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("960");
        inlineStyleCss.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        // The rows come from er_select_billingpool, while bos_listf7 below supplies the lookup
        // list form that shows them.
        listShowParameter.setBillFormId("er_select_billingpool");
        //使用自定义列表
        listShowParameter.setFormId("bos_listf7");

        // 设置自定义参数
        Map<String, Object> customParam = buildCustomParams(model, costCompany, org, company);
        listShowParameter.setCustomParams(customParam);
        // The selection result goes to that plugin's close callback, tagged with this handler's
        // action id, which is how it comes back to executeCloseCallBackAction.
        listShowParameter.setCloseCallBack(new CloseCallBack("kd.fi.er.formplugin.invoicecloud.v3.StandardSelectInvoiceFormPlugin", this.getCloseCallBackActionId()));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void executeCloseCallBackAction(Object returnData) {
        // The return data must be the lookup's selected-row collection, and each primary key must
        // be a Long, or the casts throw ClassCastException.
        ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
        Long[] ids = collection.stream().map(b -> (Long) b.getPrimaryKeyValue()).toArray(Long[]::new);
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, entityType);
        JSONObject invoiceJsonArray = BillingPoolUtils.billingPoolConvertToJson(bills);
        log.info("导入账单回调数据处理, returnData: " + invoiceJsonArray);
        // delegateToWriteService is inherited and writes the converted billing pool JSON into the
        // bill.
        delegateToWriteService(invoiceJsonArray);
    }

    private Map<String, Object> buildCustomParams(IDataModel model, Object costCompany, Object org, Object company) {
        Map<String, Object> customParam = new HashMap<>(8);
        customParam.put("costcompany", ErCommonUtils.getPk(costCompany));
        customParam.put("org", ErCommonUtils.getPk(org));
        customParam.put("company", ErCommonUtils.getPk(company));
        // Only bills that have a billpayerid property send it; on other bills the key is absent.
        if (ErCommonUtils.hasProperties(model, "billpayerid")) {
            Object billpayerid = model.getValue("billpayerid");
            customParam.put("billpayerid", ErCommonUtils.getPk(billpayerid));
        }
        // 需要传入已经选择的
        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        if (CollectionUtils.isNotEmpty(invoiceEntryDOs)) {
            // Rows with a blank billingpoolid are skipped and the set drops duplicates, so entries
            // holding 101, blank and 101 give {101}.
            Set<Long> ids = invoiceEntryDOs.stream()
                    .filter(item -> StringUtils.isNotBlank(item.getString("billingpoolid")))
                    .map(item -> item.getLong("billingpoolid"))
                    .collect(Collectors.toSet());
            // The key is only added when the invoice entry has rows, so the lookup may receive no
            // billingpoolIds at all.
            customParam.put("billingpoolIds", ids);
        }
        // 查询属于当前用户的账单池信息, 和所有的会签人信息
        String applier = RequestContext.get().getUserName();
        Set<String> names = new HashSet<>();
        names.add(applier);
        // For a bill type that getBillKey does not recognise, the map is empty and all three field
        // names passed to collectNames are null.
        Map<String, String> billKey = getBillKey();
        names.addAll(collectNames(model, billKey.get("switchField"), billKey.get("entryFiled"), billKey.get("targetField")));
        // The applicant is always in the set, even when collectNames returns nothing.
        customParam.put("multiReimburse", names);
        return customParam;
    }

    private Map<String, String> getBillKey() {
        // Maps the bill type to its switch flag, its entry and the name field on that entry,
        // returning an empty map for unmatched types. The checks are separate ifs, so a later
        // match would overwrite an earlier one.
        Map<String, String> billKey = new HashMap<>(4);
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            billKey.put("switchField", "ismultireimburser");
            billKey.put("entryFiled", "expenseentryentity");
            billKey.put("targetField", "reimburser");
        }
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            billKey.put("switchField", "ismultireimburser");
            billKey.put("entryFiled", "expenseentryentity");
            billKey.put("targetField", "pubreimburser");
        }
        // Trip and card-grid trip bills share the same traveller keys.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            billKey.put("switchField", "istravelers");
            billKey.put("entryFiled", "tripentry");
            billKey.put("targetField", "travelers");
        }
        return billKey;
    }

    /**
     * 会签的人员
     */
    private Set<String> collectNames(final IDataModel model, String switchField, String entryFiled, String targetField) {
        // Returns the names in targetField across every row of entryFiled, or an empty set when
        // the bill lacks the fields or the switch is off.
        Set<String> names = new HashSet<>();
        if (switchField != null && !ErCommonUtils.hasProperties(model, switchField, entryFiled)) {
            return names;
        }
        // With the multi-person switch off, only the applicant added by the caller is used.
        if (switchField != null && !(Boolean) model.getValue(switchField)) {
            return names;
        }
        DynamicObjectCollection collection = model.getEntryEntity(entryFiled);
        // The lambda cannot reassign a local, so the property path to read is held here; "name"
        // suits a single base-data value and "fbasedataid.name" suits the rows of a multi-select
        // collection.
        AtomicReference<String> targetVal = new AtomicReference<>("name");
        if (CollectionUtils.isNotEmpty(collection)) {
            names = collection.stream().filter(item -> ErCommonUtils.hasProperties(item, targetField))
                    .map(item -> item.get(targetField))
                    .filter(Objects::nonNull)
                    .flatMap(item -> {
                        // A multi-select field returns a collection whose rows point to the person
                        // through fbasedataid, so each row is flattened out and the path is
                        // switched.
                        if (item instanceof DynamicObjectCollection) {
                            targetVal.set("fbasedataid.name");
                            return ((DynamicObjectCollection) item).stream();
                        } else if (item instanceof DynamicObject) {
                            return Stream.of((DynamicObject) item);
                        }
                        // Values that are neither a collection nor a DynamicObject contribute no
                        // names.
                        return Stream.empty();
                    })
                    .map(item -> item.getString(targetVal.get())).collect(Collectors.toSet());
        }
        return names;
    }

}
