/*
 * Bill form plug-in that keeps the payee account entry (accountentry) in step with the bill-level
 * payee (billpayerid) and payee type (billpayertype). A change of payee rebuilds the single
 * account row from the payee's defaults, brings the contract entry's parties into line with the
 * new payee, and removes expense, invoice and write-off rows that no longer match. afterAddRow
 * fills each new account row with pay mode, currency, row payer type and default bank details.
 * setTotalbillPayeramountLab sums the payee's prepayment balances for the cost company and shows
 * the total in the lab_totalbillpayeramount label. Several writes are wrapped in beginInit/endInit
 * so the model sets them in init mode, and the view is then refreshed explicitly.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>根据收款人缺省银行帐号，自动补到帐号分录里</p>
 *
 */
public class ChangedAccountByPayer extends AbstractBillPlugIn {
    /**
     * Used only by deleteExpenseLogic, which writes one info line per call.
     */
    private final static Log log = LogFactory.getLog(ChangedAccountByPayer.class);

    /**
     * Maps a bill-level billpayertype value to the row-level payertype value that afterAddRow
     * writes. Every key maps to itself except bos_user, which maps to er_payeer. A type missing
     * from the map gives null, so the row's payertype is then set to null.
     */
    public static final Map<String, String> PAYERTYPE;
    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("bd_supplier", "bd_supplier");
        temp.put("bd_customer", "bd_customer");
        temp.put("bos_user", "er_payeer");
        temp.put("bos_org", "bos_org");
        temp.put("cas_othercontactunit", "cas_othercontactunit");
        // Wrapped as unmodifiable so this shared static lookup cannot be changed after class
        // loading.
        PAYERTYPE = Collections.unmodifiableMap(temp);
    }

    /**
     * On a new bill whose payee type is bos_user, the applier becomes the payee and the account
     * entry is refreshed. Any other payee type leaves the new bill untouched. billpayertype is
     * expected to hold a value here, because toString is called on it directly.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        Object billPayerType = this.getModel().getValue("billpayertype");
        if(StringUtils.equals(billPayerType.toString(), "bos_user")){
            IDataModel model = this.getModel();
            // 收款人默认为申请人
            this.autoBringBillPayer(model);
            // Runs after the payee is set, so the refreshed account entry is built for the
            // applier.
            PublicBillUtil.refreshAccountEntry(model);
        }

    }

    /**
     * Dispatches on the name of the changed property. Only the first record of the change set is
     * read (new value, old value, row index), so a batch change is handled as if only its first
     * row had changed.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        IDataModel model = this.getModel();
        // Used only by the accountcurrency branch to write the rate into the row that changed.
        int rowIndex = valueSet[0].getRowIndex();
        String detailType = (String) model.getValue("detailtype");
        Object billPayerType = model.getValue("billpayertype");

        // Filled from the company's system parameter just before deleteExpenseLogic, which removes
        // nothing while it is false.
        Boolean isFilterSup = false;
        switch (propName) {
            case "billpayerid":// 收款人发生变更

                // The account entry is rebuilt only when it has zero or one row. With two or more
                // rows the user's accounts are kept when the payee changes.
                if(model.getEntryRowCount("accountentry")<=1) {
                    //【对公报销单编辑页】-收款类型、【对公代报销单编辑页】-收款类型 改成数据变更时触发保存的， 不能清空已存在的分录 之前代码在所有类型单据进行判断，现在见收款类型改成数据变更时触发保存，移动端对公单据收款类型需要选择供应商带出供应商指定收款账号。造成数据丢失
                    if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())
                            && model.getEntryRowCount("accountentry") == 1) { //如果为对公单据，需要判断一下，收款类型是不是供应商，（因为收款类型改为数据变化时触发保存）不是需要清空账号信息分录，是 不需要做其他操作
                        // These three values come from row 0 of the account entry and decide
                        // whether that single row is kept as it is.
                        Long billpayerid = ErCommonUtils.getPk(model.getValue("billpayerid"));
                        Long supplier = ErCommonUtils.getPk(model.getValue("supplier",0));
                        BigDecimal orireceiveamount = (BigDecimal) model.getValue("orireceiveamount", 0);

                        // The row is kept only when all of these hold: the bill payee type is
                        // bd_supplier, row 0's payertype is bd_supplier, the payee equals row 0's
                        // supplier, and row 0's amount is non-zero. Example: supplier 1001 on both
                        // with an amount of 500 keeps the row, while an amount of 0 rebuilds it.
                        if (!(("bd_supplier").equals((Objects.toString(model.getValue("billpayertype"), ""))) && ("bd_supplier").equals(Objects.toString(model.getValue("payertype",0), "")) && billpayerid != null && billpayerid.equals(supplier)
                                && BigDecimal.ZERO.compareTo(orireceiveamount)!=0)) {    //但是    accountentry没有初始值的数据，移动端会回填，所以也需要处理
                            // A non-null payee goes to billPayerChange, which clears the entry and
                            // adds a fresh default row.
                            if (propValue != null) { // 收款人不为空时，自动填入收款人缺省的账号
                                billPayerChange((DynamicObject) propValue);
                            } else {   //收款人为空，单据多分录
                                // With no payee, the account entry is only cleared.
                                AmountQueryAndReimburseForMobUtils.clearEntry(model, "accountentry");
                            }
                        }
                    } else {
                        // Reached for any other bill type, or for a public reimbursement bill with
                        // an empty account entry. It does the same rebuild without the supplier
                        // check.
                        if (propValue != null) { // 收款人不为空时，自动填入收款人缺省的账号
                            billPayerChange((DynamicObject) propValue);
                        } else {   //收款人为空，单据多分录
                            AmountQueryAndReimburseForMobUtils.clearEntry(model, "accountentry");
                        }
                    }
                }
				//要更具变更后的收款人，去更新 合同分录上信息
                if(model.getEntryEntity("contractentry").size()>0){
                	// Collects the primary keys of all counterparties on the linked contract.
                	HashSet<Object> setparts = new HashSet<>();
                	// The contract id is read from the first contract row only, so every contract
                	// row is taken to belong to the same contract.
                	Long contractsid= (Long) model.getValue("contractsid", 0);
                	// Loads only the party fields of the contract; a null result means no contract
                	// matched, and the contract rows are then left unchanged.
                	DynamicObject supplierOrCustomer = BusinessDataServiceHelper.loadSingle("er_contractbill", "contractpartyentry.contractparty,contractpartyentry.signcontract", new QFilter[] { new QFilter("id", "=", contractsid) });
                	if(supplierOrCustomer != null){// 关联合同的相对方
                		setparts.addAll(supplierOrCustomer.getDynamicObjectCollection("contractpartyentry").stream().map(v->((DynamicObject) v.get("contractparty")).getPkValue()).collect(Collectors.toSet()));
                		// If the new payee is not a party of the contract, the whole contract
                		// entry is removed. A null payee goes to the else branch, where every
                		// write needs a non-null payee, so nothing changes.
                		if(propValue!=null && !setparts.contains(((DynamicObject) propValue).getPkValue())){
                			//propValue[新的值，变更后的数值]
                			model.deleteEntryData("contractentry");
                		}else{
                			HashSet<Object> setpartsa = new HashSet<>(); //合同甲方的contractpartyentry
                			HashSet<Object> setpartsb = new HashSet<>(); //合同乙方的contractpartyentry
                			DynamicObjectCollection contractpartyentry = supplierOrCustomer.getDynamicObjectCollection("contractpartyentry");
                			// signcontract "0" puts a party in the A set and "1" puts it in the B
                			// set.
                			setpartsa.addAll(contractpartyentry.stream().filter(v -> "0".equals(v.getString("signcontract"))).map(x->((DynamicObject) x.get("contractparty")).getPkValue()).collect(Collectors.toSet()));
                			setpartsb.addAll(contractpartyentry.stream().filter(v -> "1".equals(v.getString("signcontract"))).map(x-> ((DynamicObject) x.get("contractparty")).getPkValue()).collect(Collectors.toSet()));
                			// Each contract row gets the payee as party A and/or party B,
                			// depending on which set holds it. A party in both sets is written to
                			// both fields.
                			for (int i = 0; i < model.getEntryEntity("contractentry").size(); i++) {
                				if(propValue!=null && setpartsa.contains(((DynamicObject) propValue).getPkValue())){
                					model.setValue("contractpartanew", ((DynamicObject) propValue).getPkValue(), i);
                				}
                				if(propValue!=null && setpartsb.contains(((DynamicObject) propValue).getPkValue())){
                					model.setValue("contractpartb", ((DynamicObject) propValue).getPkValue(), i);
                				}
                			}
                		}
                	}
                }
                //切换收款人,原因是信息录入中数据产生关联，随着收款人切换，信息录入中相关数据需要删除
                if (oldValue != null && ((Long) ((DynamicObject) oldValue).getPkValue()).longValue() != 0) {
                    // This cleanup runs only when an existing payee with a non-zero key is
                    // replaced. The first payee set on a new bill therefore keeps the existing
                    // rows.
                    Long company = ErCommonUtils.getPk(getModel().getValue("company"));
                    isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
                    // Removes expense and invoice rows according to detail type and the
                    // supplier-filter parameter.
                    deleteExpenseLogic(detailType, isFilterSup);
                    // 切换收款人，删除对应的行
                    deleteWriteoffEntryLogic((DynamicObject) propValue);
                }
                break;
            case "billpayertype":
                // As with a payee change, an entry with two or more rows is not cleared.
                if(model.getEntryRowCount("accountentry")<=1) {
                    AmountQueryAndReimburseForMobUtils.clearEntry(model, "accountentry");
                }
                // The same cleanup as for a payee change, but with no old-value guard, so it runs
                // on every change of payee type.
                Long company = ErCommonUtils.getPk(getModel().getValue("company"));
                isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
                deleteExpenseLogic(detailType, isFilterSup);
                //切换收款人类型，需删除对应的行
                deleteWriteoffEntryLogic((DynamicObject) model.getValue("billpayerid"));
                // The bill currency provides the precision and sign for the reset label and is
                // expected to be set.
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                int precision = currency.getInt("amtprecision");
                // 标签币别，其中可能缺少币别符号
                String sign = currency.getString("sign");
                // Falls back to a fixed sign when the currency record has none.
                sign = sign == null?"¥":sign;

                Label loanBalanceLabel = (Label) this.getView().getControl("lab_totalbillpayeramount");
                // Resets the balance label to zero at the currency precision. For example, a
                // precision of 2 shows the sign, a space and 0.00.
                loanBalanceLabel.setText(sign + " " + (new BigDecimal("0")).setScale(precision));
                // billpayeramount is zeroed only when the bill's type defines that property.
                if(model.getProperty("billpayeramount")!=null){
                    model.setValue("billpayeramount", BigDecimal.ZERO);
                }
                this.getView().updateView("lab_totalbillpayeramount");
                // 收款人类型发生变更
                if(StringUtils.equals(billPayerType.toString(), "bos_user")){
                    // For bos_user the applier is taken as the payee again.
                    this.autoBringBillPayer(model);
                }
                break;
            case "applier": // 申请人分录不为空，给单据上的收款人赋值
                if(StringUtils.equals(billPayerType.toString(), "bos_user")){
                    // The payee is set in init mode, so updateView is called afterwards to show
                    // it.
                    model.beginInit();
                    this.autoBringBillPayer(model);// 收款人默认为申请人
                    model.endInit();
                    this.getView().updateView("billpayerid");
                }
                break;
            // refreshEnrtyExchangeRate returns a map with exchangeRate and quoteType for the new
            // account currency. A missing rate becomes 1 and a missing quote type becomes "0".
            case "accountcurrency":
                Map<String, Object> exchangeRateMap = AmountChangeUtil.refreshEnrtyExchangeRate(model, this.getView(), (DynamicObject) propValue, model.getDataEntity(), 3);
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull((BigDecimal) exchangeRateMap.get("exchangeRate"),BigDecimal.ONE);
                String accQuoteType = (String) ObjectUtils.defaultIfNull((String) exchangeRateMap.get("quoteType"), "0");
                // The quote type is written only when the entity defines accquotetype.
                if(model.getProperty("accquotetype") != null) {
                    model.setValue("accquotetype", accQuoteType, rowIndex);
                }
                // Reads the same key as exchangeRate above, so the row receives the same defaulted
                // rate.
                BigDecimal accexchangerate = (BigDecimal) ObjectUtils.defaultIfNull((BigDecimal) exchangeRateMap.get("exchangeRate"),BigDecimal.ONE);
                model.setValue("accexchangerate", accexchangerate, rowIndex);
                break;
            // Prepayment balances are grouped by cost company, so the payee balance label is
            // recomputed. With no payee the label is left as it is.
            case "costcompany": // 费用承担主体发生变更
                DynamicObject billpayer = (DynamicObject) getModel().getValue("billpayerid");
                if (billpayer != null) {
                    setTotalbillPayeramountLab(getModel(), this.getView(), billpayer);
                }
                break;
            case "relationcontract":
                /**
                 * 切换关联合同策略功能删除行信息录入行，账号信息，和合同信息
                 */
                if (oldValue != null && propValue != null) {
                    DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
                    if (CollectionUtils.isNotEmpty(entryEntity)) {
                        // Builds the indexes 0 to n-1 so that every expense row is deleted in one
                        // call.
                        int[] deleteRowIndex = IntStream.range(0, entryEntity.size()).toArray();
                        model.deleteEntryRows("expenseentryentity", deleteRowIndex);
                    }
                    model.deleteEntryData("accountentry");
                    model.deleteEntryData("contractentry");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the account entry for a new payee. It clears the entry, stops early for contract
     * cases, adds one row, fills the pay mode and, on mobile views, the payer name. On bills that
     * are not public reimbursements it sets the account currency and receive amount. It then
     * refreshes the balance label. The payertype and payername read below are values that the
     * add-row handling in afterAddRow writes into the new row.
     */
    private void billPayerChange(DynamicObject propValue) {
        IDataModel model = this.getModel();
        // Defaults to "0" when the bill has no company. Per the inline note, "0" takes the bill or
        // detail currency and "1" takes the currency of the payee's account.
        String isgetaccountcurrency= "0";
        if(this.getModel().getValue("company")!=null){
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());// 0- 单据币别 1- 收款账号账户币别 缺省
        }
               // The entry is cleared even when the method returns on the next check, so in those
               // cases it ends up empty.
               AmountQueryAndReimburseForMobUtils.clearEntry(model, "accountentry");

        // When this check returns true, no row is added and the balance label is not refreshed.
        if (isNeedToAddARowByPayer()) {
            return;
        }
        // 收款人不为空时，自动收款人缺省的账号
        int rowIndex = model.createNewEntryRow("accountentry");

        // The default pay mode is written only if the new row does not already have one.
        DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
        if(model.getValue("paymode", rowIndex) == null)
        {
            model.setValue("paymode", ErCommonUtils.getPk(payMode), rowIndex);
        }
        // 全面屏更新payername信息
        if (this.getView() instanceof MobileBillView || this.getView() instanceof MobileFormView) {
            // The payer name is filled only on mobile bill or form views, and only when it is
            // still blank.
            if (model.getValue("payername", rowIndex) == null || StringUtils.isBlank(model.getValue("payername", rowIndex).toString())) {
                String payertype = model.getValue("payertype", rowIndex) == null ? "" : model.getValue("payertype", rowIndex).toString();
                if(!StringUtils.isBlank(payertype)){
                    // The enum value picks which row field holds the payer object. Any other value
                    // leaves payer null, and the name is not set.
                    PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payertype);
                    if (payerTypeEnum != null){
                        DynamicObject payer = null;
                        switch(payerTypeEnum){
                            case SUPPLIER:
                                payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(model, "supplier", rowIndex);
                                break;
                            case CUSTOMER:
                                payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(model, "customer", rowIndex);
                                break;
                            case CASORG:
                                payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(model, "casorg", rowIndex);
                                break;
                            case OTHERCONTACTUNIT:
                                payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(model, "othercontactunit", rowIndex);
                                break;
                                default:
                                    break;
                        }
                        if (payer != null){
                            String payerName = payer.getString("name");
                            if (!StringUtils.isBlank(payerName)){
                                // The name is cut to at most 100 characters.
                                model.setValue("payername", StringUtils.abbreviate(payerName,100), rowIndex);
                            }
                        }

                    }
                }
            }
        }

        DynamicObjectCollection expCollection = model.getEntryEntity("expenseentryentity");
        // Public reimbursement bills skip the currency and amount recalculation.
        if(!ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())){
            if("0".equals(isgetaccountcurrency)){/*当选0则：有明细分录带出明细分录币别 无明细分录带出单据基本信息的币别*/
                // Collects the distinct detail currencies. One distinct value is written to the
                // account row; none, or more than one, falls back to the bill currency. For
                // example, USD and USD gives USD, while USD and EUR gives the bill currency.
                Set<Object> entrycurrency = expCollection.stream().map(v -> v.get("entrycurrency")).collect(Collectors.toSet());
                if(entrycurrency.size()==1){//明细分录币别为同一个币别，带出
                    model.setValue("accountcurrency",((DynamicObject) entrycurrency.iterator().next()).getPkValue() ,0);
                }else{//如果有明细分录币别不一致则带出基本信息币别
                    model.setValue("accountcurrency",((DynamicObject) model.getValue("currency")).getPkValue() ,0);
                }
            }



            // 计算付款金额， 基本信息就要发生联动修改
            BigDecimal expenseamount = AmountChangeUtil.sumAmountBy(expCollection, "expeapprovecurramount");
            // Withholding tax is subtracted only when the expense entry defines
            // curwithholdingtaxamount. For example, an approved amount of 1000 with tax of 100
            // gives a receive amount of 900.
            BigDecimal sumWithholdingTax = BigDecimal.ZERO;
            if (expCollection.getDynamicObjectType().getProperty("curwithholdingtaxamount") != null) {
                sumWithholdingTax = AmountChangeUtil.sumAmountBy(expCollection, "curwithholdingtaxamount");
            }
            // The result goes to account row 0 and is also passed on to setReciveAmount with loan
            // type "0".
            model.setValue("receiveamount", expenseamount.subtract(sumWithholdingTax), 0);
            AmountChangeUtil.setReciveAmount(this.getView(), model, expenseamount.subtract(sumWithholdingTax), "0");
        }
        setTotalbillPayeramountLab(model, this.getView(), propValue);
    }

    /** 收款人变更时，按费用承担主体汇总预付单余额并刷新收款人余额标签 */
    public static void setTotalbillPayeramountLab(final IDataModel model, final IFormView view, final DynamicObject billpayer) {
        // A null payee shows zero. A payee with no cost company returns early and leaves the label
        // unchanged.
        BigDecimal totalbalanceamount = BigDecimal.ZERO;
        if(billpayer!=null){
            if(model.getValue("costcompany") ==null) {
                return;
            }
            // 费用承担主体ID
            Long costcompanyid = (Long) ((DynamicObject) model.getValue("costcompany")).getPkValue();
            // With no master id, or a master id of 0, only this payee's own key is matched.
            Long billpayerMasterid = (Long)billpayer.get("masterid");
            Long billpayerPkId = (Long)billpayer.getPkValue();
            String billpayerCondition;
            if (billpayerMasterid == null || billpayerMasterid == 0) {
                billpayerCondition = "fbillpayerid = " + billpayerPkId;
            } else {
                String billpayertype = (String) model.getValue("billpayertype");
                // For suppliers and customers that have a master id, every record sharing that
                // master id is matched. For example, ids 11 and 12 under one master give
                // "fbillpayerid in (11,12)".
                if ("bd_supplier".equals(billpayertype) || "bd_customer".equals(billpayertype)) {
                    DynamicObjectCollection idCollection = QueryServiceHelper.query(billpayertype, "id",
                            new QFilter[] { new QFilter("masterid", "=", billpayerMasterid)});
                    String ids = (String)idCollection.stream()
                            .map(d -> String.valueOf(d.getLong("id")))
                            .collect(Collectors.joining(","));
                    billpayerCondition = "fbillpayerid in (" + ids + ")";
                } else {
                    billpayerCondition = "fbillpayerid = " + billpayerPkId;
                }
            }
            // 仅查询剩余金额
            String sql = "select  sum(t.fBalanceAmount) BalanceAmount  from t_er_prepaybill  t   "
                    + " where  "+ billpayerCondition +
                    " and FCostCompanyID=" + costcompanyid;

            // Runs on the er route. The handler adds up every row it gets and treats a null sum,
            // which occurs when no prepayment matches, as zero.
            totalbalanceamount = (BigDecimal) DB.query(DBRoute.of("er"), sql, new ResultSetHandler<BigDecimal>() {
                @Override
                public BigDecimal handle(ResultSet resultSet) throws Exception {
                    BigDecimal balanceamount = BigDecimal.ZERO;
                    while (resultSet.next()) {
                        if (resultSet.getBigDecimal("BalanceAmount") != null) {
                            balanceamount = balanceamount.add(resultSet.getBigDecimal("BalanceAmount"));
                        }
                    }
                    return balanceamount;
                }
            });
        }
        // 单据币别的金额精度
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // 标签币别，其中可能缺少币别符号
        String sign = currency.getString("sign");
        sign = sign == null?"¥":sign;

        // Rounds half-up to the currency precision. For example, 12.345 at a precision of 2
        // becomes 12.35.
        totalbalanceamount = totalbalanceamount.
                setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);

        Label loanBalanceLabel = (Label) view.getControl("lab_totalbillpayeramount");
        // The sign and amount are joined with no separator.
        loanBalanceLabel.setText(sign + totalbalanceamount);
        view.updateView("lab_totalbillpayeramount");
    }

    /**
     * Returns true only on public reimbursement bills whose detail type is biztype_contract while
     * the company's relation-contract parameter is "0", or whose detail type is
     * biztype_contractestimate (compared case-insensitively). billPayerChange then adds no row.
     */
    protected boolean isNeedToAddARowByPayer() {

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        boolean flag = false;

        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            String detailType = (String) model.getValue("detailtype"); //报销类型
            String relationcontract = SystemParamterUtil.getRelationContract(ErCommonUtils.getPk(model.getValue("company")));
            if ((StringUtils.equals(detailType, "biztype_contract") && "0".equals(relationcontract)) // 合同
                    || StringUtils.equalsIgnoreCase(detailType, "biztype_contractestimate") ) // 合同概算
            {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Fills every new account row with the default pay mode, currency and row payer type. For rows
     * chosen by adjustToJudgle it also fills the payee's default bank details and refreshes the
     * receive amount.
     */
    @SuppressWarnings("deprecation")
    @Override
    @SdkDeprecated
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String entityId = view.getEntityId();
        // Same currency parameter as in billPayerChange; "1" makes the account's own currency
        // override the bill currency below.
        String isgetaccountcurrency= "0";
        if(this.getModel().getValue("company")!=null){
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());// 0- 单据币别 1- 收款账号账户币别 缺省
        }
        if ("accountentry".equalsIgnoreCase(entryName)) {
            // 复制分录行时，不执行后面逻辑
            if (isCopyEntryRowInvoke()){
                return;
            }
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            DynamicObject paymode = PayeeServiceHelper.getDefaultPayMode();
            if (rowDataEntities.length > 0){
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    DynamicObject currency = (DynamicObject) model.getValue("currency");
                    if(model.getValue("paymode", rowIndex) == null){
                        model.setValue("paymode", paymode == null ? null : paymode.getPkValue(), rowIndex);
                    }
                    String detailType = (String) model.getValue("detailtype");
                    // For detail types other than biztype_contract, the row currency is set to the
                    // bill currency. Contract rows keep their current currency.
                    if(!StringUtils.equalsIgnoreCase(detailType, "biztype_contract")){
                        model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
                    }
                    //将收款类型写入收款人类型，并更新视图
                    model.beginInit();
                    model.setValue("payertype", PAYERTYPE.get(model.getValue("billpayertype").toString()), rowIndex);
                    model.endInit();
                    view.updateView("payertype", rowIndex);
                    // Normally only row 0 gets the payee's details. Every row gets them on
                    // contract or contract-estimate public reimbursement bills that are not linked
                    // to a contract.
                    if (adjustToJudgle(rowIndex)) {
                        DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
                        if (billpayer != null) {
                            String billpayertype = (String) model.getValue("billpayertype");
                            switch (billpayertype) {
                                case "bd_supplier":
                                case "bd_customer":
                                case "cas_othercontactunit":
                                case "bos_org":
                                    // Looks up the default account for this payee type and key,
                                    // and fills the bank fields only when one is found.
                                    AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo((String) model.getValue("billpayertype"), (Long) billpayer.getPkValue());
                                    if (accountInfo != null) {
                                        PublicReimbursePayerAcctUtils.fillBankInfo(model, accountInfo, rowIndex);
                                    }
                                    // The payee is also written into the row field for its type.
                                    // Any type other than supplier, org or other contact unit is
                                    // written as customer.
                                    if (StringUtils.equalsIgnoreCase("bd_supplier", billpayertype)) {//供应商
                                        model.setValue("supplier", billpayer.getPkValue(), rowIndex);
                                    } else if (StringUtils.equalsIgnoreCase("bos_org", billpayertype)) {//业务单位
                                        model.setValue("casorg", billpayer.getPkValue(), rowIndex);
                                    } else if(StringUtils.equalsIgnoreCase("cas_othercontactunit", billpayertype)) {//出纳-其他往来单位
                                    	model.setValue("othercontactunit", billpayer.getPkValue(), rowIndex);
                                    } else {//客户
                                        model.setValue("customer", billpayer.getPkValue(), rowIndex);
                                    }
                                    //租户设置是否开启带出币别为“1”时
                                    if(("1").equals(isgetaccountcurrency) && accountInfo != null){
                                        Long tragCurrencyId = ErCommonUtils.getPk(accountInfo.getCurrency()==null?null:accountInfo.getCurrency());
                                        model.setValue("accountcurrency", tragCurrencyId, rowIndex);
                                    }
                                    // 更新payername信息
                                    if (model.getValue("payername", rowIndex) != null && !StringUtils.isBlank(model.getValue("payername", rowIndex).toString())) {
                                    } else if(billpayer.getLocaleString("name").getLocaleValue() != null) {
                                        model.setValue("payername", StringUtils.abbreviate(billpayer.getLocaleString("name").getLocaleValue().trim(), 100), rowIndex);
                                    }
                                    break;
                                case "bos_user":
                                    // For a user payee, the first default account returned is
                                    // used. The payer and payertype are set in init mode before
                                    // the account is filled.
                                    List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID((Long) billpayer.getPkValue(), model.getDataEntity().getPkValue(), false);
                                    model.beginInit();
                                    model.setValue("payer"/* 挂账人 */, billpayer.getPkValue(), rowIndex);
                                    model.setValue("payertype", PAYERTYPE.get((String) model.getValue("billpayertype")), rowIndex);
                                    model.endInit();
                                    if (defaultAccts.size() > 0) {
                                        CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccts.get(0));
                                    } else {
                                        // With no default account, the payer fields of the first
                                        // row are cleared.
                                        model.setValue("payer", null, 0);
                                        model.setValue("payername", null, 0);
                                        model.setValue("payeraccount", null, 0);
                                        model.setValue("payeraccountname", null, 0);
                                        model.setValue("payerbank", null, 0);
                                    }
                                    view.updateView("detailtype", rowIndex);
                                    break;
                            }
                        } else {
                            // With no payee on the bill, the payer fields of the first row are
                            // cleared.
                            model.setValue("payer", null, 0);
                            model.setValue("payername", null, 0);
                            model.setValue("payeraccount", null, 0);
                            model.setValue("payeraccountname", null, 0);
                            model.setValue("payerbank", null, 0);
                        }
                        // 首行结算币别不为空时，按付款金额刷新收款金额
                        if (((DynamicObject) model.getValue("accountcurrency", 0)) != null) {
                            // The amount source depends on the bill: payamount with writeofftype
                            // on public reimbursement bills, approveamount on daily loan bills.
                            // Other bills keep zero. Only a positive amount updates the receive
                            // amount.
                            BigDecimal payAmount = BigDecimal.ZERO;
                            String loanType = "1";
                            if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                                payAmount = (BigDecimal) model.getValue("payamount");
                                // 报销单的借款核销方式
                                loanType = (String) model.getValue("writeofftype");
                            } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
                                payAmount = (BigDecimal) model.getValue("approveamount");
                            }
                            if (payAmount.compareTo(BigDecimal.ZERO) > 0) {
                                AmountChangeUtil.setReciveAmount(view, model, payAmount, loanType);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * When the last contract row is deleted, the contract number and name are blanked on every
     * expense row. While contract rows remain, nothing changes.
     */
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        String entryName = e.getEntryProp().getName();// 实体标识

        IDataModel dataModel = this.getModel();
        switch (entryName) {
            case "contractentry":

                DynamicObjectCollection contractEntity = dataModel.getEntryEntity("contractentry");
                if (contractEntity != null && !contractEntity.isEmpty())  // 合同分录仍有数据时不处理
                {
                	break;
                }
                DynamicObjectCollection expentryEntity = dataModel.getEntryEntity("expenseentryentity");
                if(expentryEntity!=null && expentryEntity.size()>0){
                	for (int i = 0; i < expentryEntity.size(); i++) {
                		dataModel.setValue("entrycontractno", "", i);
                		dataModel.setValue("entrycontractname", "", i);
					}
                }

            // The contract case falls through to here, which only ends the switch.
            default:
                break;
        }
    }

    /**
     * Detects a copy-row operation by scanning the current thread's stack for the
     * CopyEntryRow.invokeOperation frame. The scan stops at the FormServiceImpl.invokeMethod
     * frame, so frames outside the current service call are not checked. It relies on these
     * framework class and method names; if they differ, the result is false.
     */
    private boolean isCopyEntryRowInvoke() {

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            String str = stackTraceElement.toString();
            if (str.contains("kd.bos.form.operate.formop.CopyEntryRow.invokeOperation")) {
                return true;
            }
            //到达服务入口后不再继续向上查找
            if (str.contains("kd.bos.mservice.form.FormServiceImpl.invokeMethod")) {
                break;
            }
        }

        return false;
    }

    /**
     * Decides which added account rows receive the payee's details. Outside public reimbursement
     * bills only row 0 does.
     */
    private boolean adjustToJudgle(int rowIndex) {
        boolean flag = false;
        String entityId = this.getView().getEntityId();
        if(ErEntityTypeUtils.isPublicReimburseBill(entityId)){
            // 合同、合同概算存在2种情况，收款人相同和不相同，调整逻辑
            String detailType = this.getModel().getDataEntity().getString("detailtype");
            // relationcontract is read from the model, and any value other than "1", including
            // null, counts as not linked. For example, a biztype_contract bill with
            // relationcontract "0" returns true for every row.
            if(!"1".equals(this.getModel().getValue("relationcontract"))&&(StringUtils.equalsIgnoreCase(detailType, "biztype_contract") || StringUtils.equalsIgnoreCase(detailType, "biztype_contractestimate") )){
                flag = true;
            }else{
                flag = rowIndex == 0;
            }
        }else{
            flag = rowIndex == 0;
        }
        return flag;
    }

    /**
     * Copies the applier's key into billpayerid. The applier must be set, because its key is read
     * without a null check.
     */
    private void autoBringBillPayer(IDataModel model) {
        //报销人+ 人员指向新增对象收款人ID
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        Long applierId = (Long)applier.getPkValue();
        model.setValue("billpayerid", applierId);

    }

    /**
     * Removes expense rows only when the supplier-filter parameter is on and the detail type is
     * not biztype_other. Contract bills lose their rows only when deleteExpEntryBypayerChanged
     * returns true. Project, estimate and contract-estimate bills always lose them. The invoice
     * entry is removed as well, but only on public reimbursement bills.
     */
    private void deleteExpenseLogic(String detailType, boolean isFilterSup) {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        //定义一个公共参数，超出本级供应商上浮是否过滤同供应商，然后进行提交单据的过滤，在过滤之前，需要 删除明细信息录入分录，或者 【过滤之外的分录】
        if(isFilterSup){
            //  切换收款人，对于其他类型的单据，不需要删除分录
            if(!"biztype_other".equals(dataModel.getValue("detailtype"))){
                if(StringUtils.equals(detailType, "biztype_contract") && PublicBillUtil.deleteExpEntryBypayerChanged(dataModel, view)){
                    dataModel.deleteEntryData("expenseentryentity");
                    if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())){// 对公代报销单不需要执行一下步骤
                        dataModel.deleteEntryData("invoiceentry");// 删除受票信息分录
                    }
                } else if(StringUtils.equals(detailType, "biztype_project") || StringUtils.equals(detailType, "biztype_estimate")
                        || StringUtils.equals(detailType, "biztype_contractestimate")){
                    dataModel.deleteEntryData("expenseentryentity");
                    if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())){// 对公代报销单不需要执行一下步骤
                        dataModel.deleteEntryData("invoiceentry");// 删除受票信息分录
                    }
                }
            }
        }

        // Logged on every call, whether or not any rows were removed.
        log.info("预付单/对公报销单切换往来单位清空关联合同分录");
    }

    /**
     * 收款人切换，需要删除核销分录中，对应的行
     * @param billpayer 切换后的收款人
     */
    private void deleteWriteoffEntryLogic(DynamicObject billpayer) {
        // Works only on public reimbursement bills. It removes write-off rows sourced from
        // prepayment bills (er_prepaybill) whose source counterparty (srcentrywlunit) is empty or
        // differs from the new payee. A null payee counts as key 0, so every prepayment row whose
        // counterparty key is non-zero is removed.
        if(ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())){
            DynamicObjectCollection writeOffMoneyEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("writeoffmoney");
            List<Integer> prepayEntryIndex = Lists.newArrayList();
            long billpayerid = 0;
            if(billpayer!=null){
                billpayerid = (Long) billpayer.getPkValue();
            }
            if(writeOffMoneyEntryEntity!=null&&writeOffMoneyEntryEntity.size()!=0){
                // Scans from the collection's start row index to its end.
                for(int i=writeOffMoneyEntryEntity.getStartRowIndex();i<writeOffMoneyEntryEntity.size();i++){
                    if(StringUtils.equalsIgnoreCase("er_prepaybill", ((DynamicObject)writeOffMoneyEntryEntity.get(i)).getString("srcbilltype"))){
                        DynamicObject srcentrywlunit = (DynamicObject) this.getModel().getValue("srcentrywlunit",i);
                        if(srcentrywlunit==null||!srcentrywlunit.getPkValue().equals(billpayerid)){
                            prepayEntryIndex.add(i);
                        }
                    }
                }
                // All matching indexes are collected first and deleted in one call, so earlier
                // deletions do not shift the later indexes.
                int[] removeEntryIndex = prepayEntryIndex.stream().mapToInt(Integer::intValue).toArray();
                // The array is never null here; when nothing matched, an empty array is passed to
                // deleteEntryRows.
                Optional.ofNullable(removeEntryIndex).ifPresent(p -> getModel().deleteEntryRows("writeoffmoney", p));
            }
        }
    }


}
