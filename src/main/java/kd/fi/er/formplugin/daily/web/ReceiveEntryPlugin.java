/*
 * Keeps the receive-account rows ("accountentry") of an expense bill form in line with the bill
 * header, covering each row's payer, payer type, pay mode, account currency and exchange rate. A
 * per-company value from SystemParamterUtil.isgetaccountcurrency chooses between two modes. With
 * "0", every account row takes the header currency. With "1", the currency and rate come from the
 * chosen payer or from AmountChangeUtil. Defaults are set on new bills in afterCreateNewData and
 * on added rows in afterAddRow, and payer and rate edits are handled in propertyChanged. Payee
 * limit information is cleared on copy, on row add, and before submit and audit.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class ReceiveEntryPlugin extends AbstractReceiveEntryPlugin {

	/**
	 * Default company value; it is not written. The handlers read the value into locals of the
	 * same name, so a bill without a company uses "0".
	 */
	private static String isgetaccountcurrency = "0";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Before the payer picker opens, its list is limited to payees allowed for the header
		// applier and the reimbursers gathered from the view. When the company value is "1", rows
		// whose currency equals 0 are also excluded.
		BasedataEdit realCardF7 = this.getControl("payer");
		realCardF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

			DynamicObject applier = getModel().getDataEntity(true).getDynamicObject("applier");
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			CoreBaseBillServiceHelper.setPayeeF7Filter(formShowParameter, applier,
					CoreBaseBillServiceHelper.getMultiReimburserIdCollection(getView()));
			String isgetaccountcurrency = "0";
			if(getModel().getValue("company") !=null){
				isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)getModel().getValue("company")).getPkValue());
			}
			if("1".equals(isgetaccountcurrency)){
				final int i = 0;
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "!=", i));
			}
		});
	}
	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		// Imported bills return here, so none of the defaults below overwrite imported values.
		if (((IBillModel) model).isFromImport()) {
			return;
		}
		String formId = (String) model.getValue("formid");
		if (ErEntityTypeUtils.isPrePayBill(formId) || ErEntityTypeUtils.isApplyPayBill(formId)) {// 预付单流程/申请付款单流程
			// Prepayment and apply-pay bills start with one fresh account row. If that row's payer
			// type is er_payeer, the row is dropped and the standard default row is built instead.
			// Otherwise the row's payer type, pay mode and currency are filled only where they are
			// still empty.
			int rowIndex = model.createNewEntryRow("accountentry");
			String payertype = (String) model.getValue("payertype", rowIndex);
			if ("er_payeer".equals(payertype)) {
				model.deleteEntryData("accountentry");
				createDefaultAcountInfo(model);
			} else {
				if (StringUtils.isEmpty(payertype)) {
					// 付款方类型
					model.setValue("payertype", model.getValue("billpayertype"), rowIndex);
				}
				// 结算方式
				if (model.getValue("paymode", rowIndex) == null) {
					DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
					model.setValue("paymode", ErCommonUtils.getPk(payMode), rowIndex);
				}

				if (model.getValue("payer", rowIndex) == null) {
					// 币别
					DynamicObject currency = (DynamicObject) model.getValue("currency");
					model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
				}
			}

		} else {
			createDefaultAcountInfo(model);
		}
		// Runs for every bill type once the rows exist. With "0", all rows are forced to the
		// header currency. With "1", the header flag iscurrency is set to true. Any other value
		// changes neither.
		String isgetaccountcurrency = "0";
		if(getModel().getValue("company") !=null){
			isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)getModel().getValue("company")).getPkValue());
		}
		if("0".equals(isgetaccountcurrency)){
			setAcountCurency(model);
		}else if("1".equals(isgetaccountcurrency)){
			model.setValue("iscurrency",true);
		}

	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		PayeeServiceHelper.viewStorageLimits(this.getView());
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {

		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is used for both the value and the row index, so
		// an empty change set would throw here.
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel model = this.getModel();
		switch (propName) {
		case "accexchangerate":
			accExchangeRateChange(propValue, rowIndex, model, this.getView());
			break;
		case "payer":
			String isgetaccountcurrency = "0";
			if(getModel().getValue("company") !=null){
				isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)getModel().getValue("company")).getPkValue());
			}
			DynamicObject payer =(DynamicObject) propValue;
			// In mode "1", choosing a payer without a CURRENCY clears that row's account currency,
			// rate and quote type and zeroes both receive amounts. Clearing the payer, or mode
			// "0", changes nothing.
			if("1".equals(isgetaccountcurrency) && payer !=null){
				if(payer.getDynamicObject("CURRENCY") == null){
					// Writes between beginInit and endInit raise no change events, so resetting
					// the rate does not re-enter the accexchangerate branch. The amounts are set
					// after endInit, where their events do fire. updateView then redraws the three
					// fields that were changed silently.
					model.beginInit();
					model.setValue("accexchangerate", BigDecimal.ZERO ,rowIndex);
					model.setValue("accountcurrency", null,rowIndex);
					model.setValue("accountcurrency",null,rowIndex);
					model.setValue("accquotetype","0", rowIndex);
					model.endInit();
					model.setValue("orireceiveamount",BigDecimal.ZERO,rowIndex);
					model.setValue("receiveamount",BigDecimal.ZERO,rowIndex);
					ErCommonUtils.updateView(this.getView(), rowIndex, new String[] {"accexchangerate","accountcurrency","accquotetype"});
				}
			}
			break;
		case "company":
			PayeeServiceHelper.viewStorageLimits(this.getView());
			break;
		default:
			break;
		}
	}

	/**
	 * Protected so a subclass can replace the rate recalculation; by default it passes everything
	 * to AmountChangeUtil.
	 */
	protected void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model, IFormView view) {
		AmountChangeUtil.accExchangeRateChange(propValue, rowIndex, model, view);
	}

	/**
	 * 创建默认收款信息
	 */
	private void createDefaultAcountInfo(IDataModel model) {
		// The helper builds the default account row and returns its index. If the first account
		// row has no account currency, the header currency key, or null, is written into the
		// returned row.
		int rowIndex = CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
		DynamicObject payee = ((DynamicObject) model.getEntryEntity("accountentry").get(0));
		if (payee.get("accountcurrency") == null) {
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
		}
	}

	private void setAcountCurency(IDataModel model) {
		// Does nothing when the entry has no rows. If the header currency is empty, the new-bill
		// defaults for the current user are applied to the model and the extension services, and
		// the currency is read again. Every row then gets that currency's key, or null.
		int entryRowCount = model.getEntryRowCount("accountentry");
		if(entryRowCount > 0){
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			if(currency == null){
				Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
				CoreBaseBillServiceHelper.initObjByMap(model, billMap);
				CoreBaseBillServiceHelper.extService(this.getView(), billMap);
				currency = (DynamicObject) model.getValue("currency");
			}
			for(int i = 0 ; i < entryRowCount ; i++){
				model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), i);
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		String billType = model.getDataEntity().getDynamicObjectType().getName();
		// In mode "1", only an added row at index 0 takes its currency and rate from
		// AmountChangeUtil. For example, adding rows 0 and 1 together fills only row 0.
		if("accountentry".equalsIgnoreCase(entryName) && e.getRowDataEntities().length > 0){
			String isgetaccountcurrency = "0";
			if(getModel().getValue("company") !=null){
				isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
			}
			if("1".equals(isgetaccountcurrency)){
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				for (RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();
					if(rowIndex == 0){
						Map<String, Object> exchangeMap = AmountChangeUtil.getCurrencyByParamentForInit(this.getView(),model,isgetaccountcurrency);
						model.setValue("accountcurrency",exchangeMap.get("currencyId"),0);
						model.setValue("accexchangerate",exchangeMap.get("exchangeRate"),0);
					}
				}
			}
		}
		// 如果收款明细的收款币别为空时，默认为表头币别
		if ("accountentry".equalsIgnoreCase(entryName)) {
			// Runs after the step above, so only rows still lacking an account currency fall back
			// to the header currency.
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				DynamicObject currencyId = rowDataEntity.getDataEntity().getDynamicObject("accountcurrency");
				int rowIndex = rowDataEntity.getRowIndex();
				if (currencyId == null) {
					DynamicObject currency = (DynamicObject) model.getValue("currency");
					model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
				}
			}
		}

		// 如果收款明细有费用承担公司字段，给它默认为表头的费用承担公司
		if ("accountentry".equalsIgnoreCase(entryName) && model.getProperty("acccostcompany") != null) {
			// Applies only when the form defines acccostcompany; each added row copies the header
			// costcompany.
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				model.setValue("acccostcompany", model.getValue("costcompany"), rowDataEntity.getRowIndex());
			}
		}

		// 增加分录时，收款人默认表头内容
		if ("accountentry".equalsIgnoreCase(entryName) && !ErEntityTypeUtils.isPrePayBill(billType)
				&& !isPublicContractReimburse()) {
			// 设置默认收款币别、汇率、汇率类型
			PayeeServiceHelper.defualtCurrencySetting(e, model, this.getView());
			// Only for apply-pay bills, and after defualtCurrencySetting. Rows whose payer type is
			// not er_payeer get billpayertype mapped through PublicBillUtil.PAYERTYPE, written
			// without events and then redrawn. An empty billpayertype leaves the row unchanged.
			if (ErEntityTypeUtils.isApplyPayBill(billType)) {
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				for (RowDataEntity rowDataEntity : rowDataEntities) {
					String payertype = (String) model.getValue("payertype", rowDataEntity.getRowIndex());
					if (!"er_payeer".equals(payertype)) {
						model.beginInit();
						if (model.getValue("billpayertype") != null) {
							model.setValue("payertype", PublicBillUtil.PAYERTYPE.get(model.getValue("billpayertype")),
									rowDataEntity.getRowIndex());
						}
						model.endInit();
						ErCommonUtils.updateView(this.getView(), rowDataEntity.getRowIndex(),
								new String[] { "payertype" });
					}
				}
			}

			// 新增分录时清空收款人限额信息
			PayeeServiceHelper.clearLimitInfo(model);
		}
	}

	/**
	 * 是否为公共费用单并且分录类型为合同类型或合同预估
	 */
	private boolean isPublicContractReimburse() {
		boolean flag = false;
		// True only for a public reimbursement bill whose detailtype is biztype_contract or
		// biztype_contractestimate, ignoring case. For such bills, afterAddRow skips the payee
		// defaults.
		if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
			String detailtype = (String) this.getModel().getValue("detailtype");
			if (StringUtils.equalsIgnoreCase(detailtype, "biztype_contract")
					|| StringUtils.equalsIgnoreCase(detailtype, "biztype_contractestimate")) {
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Only deleting rows from the account entry triggers this. The entry name and its amount,
		// rate and header currency field names are handed to AmountChangeUtil.handleDiiff.
		if ("accountentry".equals(e.getEntryProp().getName())) {
			AmountChangeUtil.handleDiiff(this.getModel(), "accountentry", "receiveamount", "orireceiveamount",
					"accexchangerate", "currency");
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 在提交或审核时清空收款人限额信息
		if (args.getSource() instanceof Submit || args.getSource() instanceof Audit) {
			// Both Submit and Audit clear payee limit information before the operation proceeds;
			// other operations keep it.
			PayeeServiceHelper.clearLimitInfo(this.getModel());
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copied bill does not carry over the source bill's payee limit information.
		PayeeServiceHelper.clearLimitInfo(this.getModel());
	}

	/**
	 * A payee row's account ("payeraccount") changed: the row takes the account name ("payeraccountname") and
	 * bank ("payerbank") of the payee account (er_payeer) holding that account number.
	 */
	public static void refreshPayerAcount(IDataModel model, int rowIndex, Object payerAccount) {
		Object account = payerAccount instanceof DynamicObject ? ((DynamicObject) payerAccount).get("payeraccount") : payerAccount;
		if (account == null || account.toString().isEmpty()) {
			return;
		}
		DynamicObject payee = kd.bos.servicehelper.QueryServiceHelper.queryOne("er_payeer", "payeraccountname,payerbank",
				new QFilter("payeraccount", "=", account.toString()).toArray());
		if (payee == null) {
			return;
		}
		for (String field : new String[] { "payeraccountname", "payerbank" }) {
			if (model.getProperty(field) != null) {
				model.setValue(field, payee.get(field), rowIndex);
			}
		}
	}

}
