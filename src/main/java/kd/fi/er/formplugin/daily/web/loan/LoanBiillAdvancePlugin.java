/*
 * Loan advance bill plugin. It sets the repayment date on new bills, opens the source application
 * from the expense entry's applybillno hyperlink, and fills an empty header description from the
 * first row's expense item. It also keeps isadvance in line with the account rows' payer types,
 * recomputing it both when a payer type changes and just before save or submit.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

public class LoanBiillAdvancePlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
	// 获取单据控件，注册超链接事件
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Subscribes to hyperlink clicks on the expense grid, which hyperLinkClick handles.
		EntryGrid entryentity = (EntryGrid) getView().getControl("expenseentryentity");
		entryentity.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		refreshRepaymentDate();

	}

	private void refreshRepaymentDate() {
		getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(getModel()));
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// A source bill type with a non-zero id opens that bill directly, and a type with id 0
		// opens nothing. Without a type, the number is looked up in er_dailyapplybill and the
		// matching bill, if found, is opened.
		String key = hyperLinkClickEvent.getFieldName();
		if ("applybillno".equals(key)) {
			int index = hyperLinkClickEvent.getRowIndex();
			DynamicObject entry = (DynamicObject) getModel().getEntryEntity("expenseentryentity").get(index);
			String applybillno = entry.getString("applybillno");
			// 申请单据编号为默认值0，则不打开。
			if ("0".equals(applybillno)) {
				return;
			}
			String sourcebilltype = entry.getString("sourcebilltype");

			if (sourcebilltype != null && !StringUtils.isBlank(sourcebilltype)) {
				long sourcebillid = entry.getLong("sourcebillid");
				if (sourcebillid != 0) {
					// 来源单据类型不为空且sourcebillid不为0，则根据动态类型和pk值打开。
					ShowPageUtils.openLinkedForm(sourcebillid, sourcebilltype, this.getView());
				}

			} else {
				// 来源单据类型为空，则按单据编号查询费用申请单后打开。
				QFilter[] filters = new QFilter[] { new QFilter("billno", "=", applybillno) };
				DynamicObject dailyloanbill = QueryServiceHelper.queryOne("er_dailyapplybill", "id", filters);
				if (dailyloanbill != null) {
					Object pkValue = dailyloanbill.get("id");
					// 根据动态类型和pk值打开
					ShowPageUtils.openLinkedForm(pkValue, "er_dailyapplybill", getView());
				}
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		switch (propName) {
		case "payertype":
			setAdvanceTypeByAccPayerType();
			break;
		case "expenseitem":
			ChangeData[] valueSet = e.getChangeSet();
			Object propValue = valueSet[0].getNewValue();
			int rowIndex = valueSet[0].getRowIndex();

			String description = (String) getModel().getValue("description");

			// Only an empty or blank description is filled, and only from row 0's expense item, so
			// this handler never replaces text already entered.
			if (StringUtils.isEmpty(description) || StringUtils.isBlank(description)) {
				if (propValue != null) {
					if (rowIndex == 0) {
						String reimburseDiscription = ((DynamicObject) propValue).getString("reimbursediscription");
						getModel().setValue("description", reimburseDiscription);
					}
				}
			}
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The source is cast to FormOperate, so every operation reaching this plugin must be a
		// form operation.
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
		case "save":
		case "submit":
			setAdvanceTypeByAccPayerType();
			break;
			default: break;
		}

	}
	
	/**
	 * The set starts with PAYER and OTHER and grows only when an account row has a different,
	 * non-null payer type. For example, PAYER plus one other type gives size 3 > 2, so isadvance
	 * is true; rows holding only PAYER or OTHER, or no rows at all, give false.
	 */
	private void setAdvanceTypeByAccPayerType() {
		DynamicObjectCollection accountEntrys = getModel().getDataEntity(true)
				.getDynamicObjectCollection("accountentry");

		Set<String> payerTypeSet = new HashSet<String>();
		payerTypeSet.add(PayerTypeEnum.PAYER.getType());
		payerTypeSet.add(PayerTypeEnum.OTHER.getType());

		int noAdvanceLength = payerTypeSet.size();
		for (DynamicObject accEntry : accountEntrys) {
			String payerType = accEntry.getString("payertype");
			if (payerType != null) {
				payerTypeSet.add(payerType);
			}
		}
		
		if (payerTypeSet.size() > noAdvanceLength) {
			getModel().setValue("isadvance", true);
		} else {
			getModel().setValue("isadvance", false);
		}
	}
}
