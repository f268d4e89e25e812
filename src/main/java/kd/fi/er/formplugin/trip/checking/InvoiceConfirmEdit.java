/*
 * Fills an invoice confirmation form from checking bills passed in the show parameters, then sends
 * the confirmed entries to a processor chosen by server and returns the outcome to the parent
 * view. afterCreateNewData reads checkingBills and server and loads currencies and organisations
 * by the ids it collects. It then adds one entryentity row per JSON bill, taking invoice details
 * from er_invoice_entity or from bos_org plus the current user, depending on server. Clicking
 * btnok passes the custom params plus the entries to the processor, which fills a result map keyed
 * by bill number. Successful er_checkingbill records are then marked, and the results go back
 * before the form closes.
 */
package kd.fi.er.formplugin.trip.checking;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.factory.CheckingBillConfirmProcessorFactory;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票确认界面
 *
 */
public class InvoiceConfirmEdit extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceConfirmEdit.class);

    /**
     * Registered in registerListener and matched against the clicked control's key in click.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {

        // Rows are only built when the caller passed custom parameters containing checkingBills;
        // otherwise the entry stays empty.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null || customParams.isEmpty()) {
            return;
        }
        Object checkingBillsObj = customParams.get("checkingBills");
        if (checkingBillsObj == null) {
            return;
        }
        // 准备默认值
        JSONArray checkingBills = new JSONArray();
        // A checkingBills value of any other type is replaced by an empty array, so no rows are
        // added.
        if (checkingBillsObj instanceof JSONArray) {
            checkingBills = (JSONArray) checkingBillsObj;
        }
        String server = (String)customParams.get("server");
        // 准备查询数据
        Set<Long> settlemainIds = new HashSet<>(); // 结算单位
        Set<Long> currencyIds = new HashSet<>(); // 币别
        for (Object checkingBill : checkingBills) {
            if (checkingBill instanceof JSONObject) {
                JSONObject checkingBillJson = (JSONObject)checkingBill;
                Long settleMainId = checkingBillJson.getLong("settlemain");
                Long currencyId = checkingBillJson.getLong("currency");
                currencyIds.add(currencyId);
                settlemainIds.add(settleMainId);
            }
        }
        // 查询币别
        String selectProperties = "id,number,name,amtprecision,priceprecision,sign,isshowsign";
        // The result is keyed by id; a bill whose currency is not found gets no entrycurrency.
        Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", selectProperties,
            new QFilter[]{new QFilter("id", "in", currencyIds)});
        // 查询公司
        Map<Long, List<DynamicObject>> companyMap = new HashMap<>(16);
        DynamicObjectCollection companyInfos =
            QueryServiceHelper.query("bos_org", "id,ffirmname,uniformsocialcreditcode,phone,bankaccount,depositbank,faddress",
                new QFilter[]{new QFilter("id", "in", settlemainIds)});
        // The map built above is replaced by this grouping, and only the first record of each
        // group is read below.
        companyMap = companyInfos.stream().collect(Collectors.groupingBy(info -> info.getLong("id")));
        // 给默认值赋值
        getModel().setValue("server", server);
        // This branch takes invoice details from er_invoice_entity instead of the organisation and
        // uses one company code for every row.
        if (Supplier.GAODE.name().equals(server)) {
            // 查询发票实体
            DynamicObjectCollection invoiceEntits =
                    QueryServiceHelper.query("er_invoice_entity", "orgid,purchasertaxnumber,invoicereceiver,invoicereceivermobile," +
                                    "invoicereceivermail,purchasermobile,purchaseraccountno,purchaseraccountbank,purchaseraddress,invoiceentityno",
                            new QFilter[]{new QFilter("orgid", "in", settlemainIds)});
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Entities are grouped by orgid, and the first entity per settlement unit supplies the
            // row's invoice details.
            Map<Long, List<DynamicObject>> invoiceEntityMap = invoiceEntits.stream().collect(Collectors.groupingBy(info -> info.getLong("orgid")));
            // A business-info record with this number must exist, since orationid is read from it
            // directly; that value becomes companycode on every row.
            DynamicObject bizInfo = QueryServiceHelper.queryOne("er_biz_info", "orationid",
                    new QFilter[]{new QFilter("number", "=", server)});
            String companyCode = bizInfo.getString("orationid");
            for (Object checkingBill : checkingBills) {
                if (checkingBill instanceof JSONObject) {
                    JSONObject checkingBillJson = (JSONObject)checkingBill;
                    // One row is added per JSON bill, in array order, with amount, bill number,
                    // operation type and form id copied from the bill.
                    DynamicObject entry = entryEntity.addNew();
                    Long currencyId = checkingBillJson.getLong("currency");
                    if (currencyMap.get(currencyId) != null) {
                        entry.set("entrycurrency", currencyMap.get(currencyId));
                    }
                    entry.set("billnum", checkingBillJson.getString("billnum"));
                    entry.set("settlementamount", checkingBillJson.getBigDecimal("settlementamount"));
                    entry.set("companycode", companyCode);
                    entry.set("operationtype", checkingBillJson.getString("operationtype"));
                    entry.set("formid", checkingBillJson.getString("formid"));
                    Long settlemainId = checkingBillJson.getLong("settlemain");
                    List<DynamicObject> companies = companyMap.get(settlemainId);
                    if (companies != null) {
                        DynamicObject company = companies.get(0);
                        entry.set("invoicetitle", company.getString("ffirmname"));
                    }
                    // Without an invoice entity for the settlement unit, the row keeps only the
                    // bill fields and invoice title.
                    if(!invoiceEntityMap.containsKey(settlemainId)){
                        continue;
                    }
                    DynamicObject invoiceEntity = invoiceEntityMap.get(settlemainId).get(0);
                    entry.set("taxpayeridentifynum",invoiceEntity.getString("purchasertaxnumber"));
                    entry.set("contact",invoiceEntity.getString("invoicereceiver"));
                    entry.set("phone",invoiceEntity.getString("invoicereceivermobile"));
                    entry.set("email",invoiceEntity.getString("invoicereceivermail"));
                    entry.set("telephone",invoiceEntity.getString("purchasermobile"));
                    entry.set("bankaccount",invoiceEntity.getString("purchaseraccountno"));
                    entry.set("depositbank",invoiceEntity.getString("purchaseraccountbank"));
                    entry.set("registeredaddress",invoiceEntity.getString("purchaseraddress"));
                    entry.set("invoiceentityno",invoiceEntity.getString("invoiceentityno"));
                }
            }
            // The label tells the user that this invoice data comes from the supplier's own system
            // and must be edited there.
            Label control = (Label) this.getControl("labelap");
            control.setText(ResManager.loadKDString("开票信息来源于高德，如内容有误，需要进入高德系统进行修改。", "InvoiceConfirmEdit_01",
                    "fi-er-formplugin"));
        } else {
            Map<Long, String> settlemainAndCompanyCodeMap = null;
            String companyCode = null;
            // This comparison ignores case, while the branch above compares exactly.
            boolean isMeiYa = Supplier.MEIYA.name().equalsIgnoreCase(server);
            boolean isMultiCompanyId = false;
            if (isMeiYa) {
                DynamicObjectCollection bizInfos = QueryServiceHelper.query("er_biz_info",
                        "id,multicompanyid,orationid," +
                                "companyinfoentity.accountorg,companyinfoentity.companyid,companyinfoentity.id",
                        new QFilter[]{new QFilter("number", "=", server)});
                // The query joins companyinfoentity, so one row comes back per company entry; the
                // first row supplies the multicompanyid flag and orationid.
                DynamicObject bizInfo = bizInfos.get(0);
                isMultiCompanyId = bizInfo.getBoolean("multicompanyid");
                if (isMultiCompanyId) {
                    // Each accounting org maps to its own companyid. Rows without accountorg are
                    // dropped, and on a repeated org the first value wins: (10, "C1") then (10,
                    // "C2") gives 10 → "C1".
                    settlemainAndCompanyCodeMap = bizInfos.stream()
                            .filter(dynamicObject -> dynamicObject.get("companyinfoentity.accountorg") != null)
                            .collect(Collectors.toMap(
                                    dynamicObject -> dynamicObject.getLong("companyinfoentity.accountorg"),
                                    dynamicObject -> dynamicObject.getString("companyinfoentity.companyid"),
                                    (v1, v2) -> v1));
                } else {
                    companyCode = bizInfo.getString("orationid");
                }
            } else {
                DynamicObject bizInfo = QueryServiceHelper.queryOne("er_biz_info", "orationid",
                        new QFilter[]{new QFilter("number", "=", server)});
                companyCode = bizInfo.getString("orationid");
            }
            // Contact, phone and email on every row come from the current user, not from the bill.
            Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(UserServiceHelper.getCurrentUserId());
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (Object checkingBill : checkingBills) {
                if (checkingBill instanceof JSONObject) {
                    JSONObject checkingBillJson = (JSONObject) checkingBill;
                    DynamicObject entry = entryEntity.addNew();
                    Long currencyId = checkingBillJson.getLong("currency");
                    if (currencyMap.get(currencyId) != null) {
                        entry.set("entrycurrency", currencyMap.get(currencyId));
                    }
                    entry.set("billnum", checkingBillJson.getString("billnum"));
                    entry.set("settlementamount", checkingBillJson.getBigDecimal("settlementamount"));
                    Long settlemainId = checkingBillJson.getLong("settlemain");
                    // In the multi-company case the code is looked up per bill, and a settlement
                    // unit missing from the map leaves companycode null.
                    if (isMeiYa && isMultiCompanyId) {
                        companyCode = settlemainAndCompanyCodeMap.get(settlemainId);
                    }
                    entry.set("companycode", companyCode);
                    entry.set("operationtype", checkingBillJson.getString("operationtype"));
                    entry.set("formid", checkingBillJson.getString("formid"));
                    List<DynamicObject> companies = companyMap.get(settlemainId);
                    // The first bos_org record supplies invoice title, tax number, phone, bank
                    // account, bank and address.
                    if (companies != null) {
                        DynamicObject company = companies.get(0);
                        entry.set("invoicetitle", company.getString("ffirmname"));
                        entry.set("taxpayeridentifynum", company.getString("uniformsocialcreditcode"));
                        entry.set("telephone", company.getString("phone"));
                        entry.set("bankaccount", company.getString("bankaccount"));
                        entry.set("depositbank", company.getString("depositbank"));
                        entry.set("registeredaddress", company.getString("faddress"));
                    }
                    entry.set("contact", userInfoByID.get("name"));
                    entry.set("phone", userInfoByID.get("phone"));
                    entry.set("email", userInfoByID.get("email"));
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        IFormView view = this.getView();
        Control sourceCtl = (Control)evt.getSource();
        // Only btnok is handled, and the form closes only after processing returns without
        // throwing.
        if (BTN_OK.equals(sourceCtl.getKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // type and functionType go to the processor through resultMap and are removed before
            // the map is sent to the parent.
            Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
            resultMap.put("type", "confirmWithInvoice");
            // A missing functionType becomes an empty string here but stays null in needParamMap.
            resultMap.put("functionType", customParams.containsKey("functionType") ? customParams.get("functionType").toString() : "");
            Map<String, Object> needParamMap = new HashMap<>(16);
            // Copying all custom params lets the processor see server, billnums and the rest
            // alongside entryData.
            needParamMap.putAll(customParams);
            needParamMap.put("entryData", entryEntity);
            needParamMap.put("type", "confirmWithInvoice");
            needParamMap.put("functionType", customParams.get("functionType"));
            // The processor is chosen from server, so the caller must supply it; a missing value
            // throws on toString.
            CheckingBillConfirmProcessor processor = CheckingBillConfirmProcessorFactory.getProcessor(customParams.get("server").toString());
            JSONArray requestArray = new JSONArray();
            // requestArray starts empty and is passed to buildConfirmedBodyParam before process
            // receives it, so the build call must come first.
            processor.buildConfirmedBodyParam(needParamMap, requestArray, resultMap);
            processor.process(
                    requestArray,
                    resultMap,
                    new ArrayList<>()
            );
            // 处理返回
            dealResultMap(resultMap);
            Map<String, Object> map = new HashMap<>(4);
            resultMap.remove("type");
            resultMap.remove("functionType");
            map.put("resultmap", resultMap);
            // Without functionType the parent also receives invoiceMap from needParamMap, which is
            // null unless something put that key there.
            if (!customParams.containsKey("functionType")) {
                map.put("invoicemap", needParamMap.get("invoiceMap"));
            }
            view.returnDataToParent(map);
            view.close();
        }
    }

    /**
     * 处理接口返回
     * @param resultMap 单号与处理结果
     */
    private void dealResultMap(Map<String, String> resultMap) {
        if (resultMap == null || resultMap.isEmpty()) {
            return;
        }
        // 带 functionType 时只做开票传参，不更新待结算单
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("functionType")) {
            return;
        }
        Object billnumsObj = customParams.get("billnums");
        if (billnumsObj == null) {
            return;
        }
        String billnums = (String) billnumsObj;
        // billnums is split on single spaces, and trimming plus dropping empty parts absorbs extra
        // spaces: "B1  B2 " becomes [B1, B2].
        String[] split = billnums.split(" ");
        List<String> billnumList = Arrays.stream(split).map(String::trim).filter(billnum -> !billnum.isEmpty()).collect(Collectors.toList());
        // 更新处理成功的待结算单状态
        QFilter qFilter = new QFilter("billnum", "in", billnumList);
        // Only bills named in billnums are loaded. A bill absent from resultMap, or with any
        // result other than success, keeps its status.
        DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_checkingbill",
            "billnum,server,billstatusname,settlemain,settlementamount,operationtype,formid,currency",new QFilter[]{qFilter});
        for (DynamicObject checkingBill : checkingBills) {
            String billnum = checkingBill.getString("billnum");
            String result = resultMap.get(billnum);
            // The match ignores case, so "SUCCESS" also sets status "3".
            if (StringUtils.isNotEmpty(result) && "success".equalsIgnoreCase(result)) {
                checkingBill.set("billstatusname", "3");
            }
        }
        // Saving runs in a required transaction. A failure marks it for rollback and is rethrown
        // as a TXException KDException, which the outer catch wraps once more.
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(checkingBills);
            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDException(new ErrorCode("TXException", e.getMessage()));
            }
        } catch (Exception e) {
            throw new KDException(new ErrorCode("TXException", e.getMessage()));
        }
    }
}
