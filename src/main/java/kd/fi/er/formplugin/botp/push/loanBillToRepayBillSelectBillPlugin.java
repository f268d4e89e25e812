/*
 * Form for picking bills to push into a repayment: daily loan bills, trip request bills and prepay
 * bills that the current user may view, with status "G" and a positive balance. On new data it
 * loads all three kinds and fills one grid row per bill with amounts, a localized type label and
 * the related persons. On btn_ok it sorts the selected rows by that label, requires exactly one
 * kind, returns a map from entity number to selected rows to the parent view, and closes. click
 * compares against the labels getBillType writes, so both must use the same resource keys.
 */
package kd.fi.er.formplugin.botp.push;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 借款单选中推还款单列表
 */
public class loanBillToRepayBillSelectBillPlugin extends AbstractFormPlugin implements RowClickEventListener {

	/**
	 * Rows are listed as loan bills, then trip requests, then prepay bills, so grid row i always
	 * matches list position i.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterBindData(e);
		List<DynamicObject> allBillList = new ArrayList<>();
		DynamicObject[] loanBills = getBillMap("exp", "er_dailyloanbill");
		DynamicObject[] applyBills = getBillMap("tra", "er_tripreqbill");
		DynamicObject[] perpayBills = getBillMap("cexp", "er_prepaybill");
		Collections.addAll(allBillList, loanBills);
		Collections.addAll(allBillList, applyBills);
		Collections.addAll(allBillList, perpayBills);
		if (!allBillList.isEmpty()) {
			// Every row is created before filling, because setValue with index i needs that row to
			// exist.
			getModel().batchCreateNewEntryRow("entryentity", allBillList.size());
		}
		List<Long> users = null;
		String type = "";
		for (int i = 0; i < allBillList.size(); i++) {
			// Reset for each bill so a bill with no persons does not keep the previous bill's
			// list.
			users = null;
			DynamicObject item = allBillList.get(i);
			type = item.getDataEntityType().getName();
			getModel().setValue("id", item.get("id"), i);
			getModel().setValue("billno", item.get("billno"), i);
			getModel().setValue("description", item.get("description"), i);
			getModel().setValue("currency", item.get("currency"), i);
			getModel().setValue("balanceamount", item.get("balanceamount"), i);
			getModel().setValue("payamount", item.get("payamount"), i);
			getModel().setValue("loanamount", item.get("loanamount"), i);
			getModel().setValue("billtype", getBillType(type), i);

			switch (type) {
				case "er_tripreqbill":
					DynamicObjectCollection col = item.getDynamicObjectCollection("tripentry");
					if (null != col && !col.isEmpty()) {
						// Travelers from every trip entry are flattened into one id list; an id
						// that appears in two entries is kept twice.
						users = col.stream().map(ite -> ite.getDynamicObjectCollection("travelers"))
								.flatMap(Collection::stream).map(it -> it.getLong("fbasedataid.id"))
								.collect(Collectors.toList());
					}
					;// 行程申请单的人员取差旅人员
					break;
				case "er_dailyloanbill":
					DynamicObjectCollection dailyExpEntry = item.getDynamicObjectCollection("expenseentryentity");
					if (null != dailyExpEntry && !dailyExpEntry.isEmpty()) {
						// Reimburser ids are read through ErCommonUtils.getPk, and null results
						// are dropped.
						users = dailyExpEntry.stream().map(ite -> ErCommonUtils.getPk(ite.get("reimburser")))
								.filter(Objects::nonNull).collect(Collectors.toList());
					}
					;// 日常费用借款单的人员取日常报销人员
					break;
				case "er_prepaybill":
					users = Collections.singletonList(ErCommonUtils.getPk(item.get("applier")));
					;// 预付单的人员取申请人
					break;
				default:
					break;
			}
			if (null != users && !users.isEmpty()) {
				// All ids are written together into the multi-value reimburser field of row i.
				getModel().setValue("reimburser", users.toArray(), i);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btn_ok");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
			case "btn_ok":
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
				// Selected indexes point into the entryentity collection of the data entity read
				// below.
				int[] rowIndexs = entryGrid.getSelectRows();
				List<ListSelectedRow> loanBills = new ArrayList<>();
				List<ListSelectedRow> applyBills = new ArrayList<>();
				List<ListSelectedRow> prepayBills = new ArrayList<>();
				DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
				for (int i = 0; i < rowIndexs.length; i++) {
					DynamicObject row = entryentity.get(rowIndexs[i]);
					String billType = row.getString("billtype");
					// The id stored in the row is parsed back to Long to build the selected row.
					Long billId = Long.valueOf(row.getString("id"));
					ListSelectedRow listSelectedRow = new ListSelectedRow(billId);
					// The kind is found by matching the label from getBillType; any label that is
					// neither the loan nor the trip label counts as a prepay bill.
					if (StringUtils.equals(ResManager.loadKDString("借款单", "loanBillToRepayBillSelectBillPlugin_0", "fi-er-formplugin",
							new Object[0]), billType)) {
						loanBills.add(listSelectedRow);
					} else if (StringUtils.equals(ResManager.loadKDString("出差申请单（借）", "loanBillToRepayBillSelectBillPlugin_1", "fi-er-formplugin",
							new Object[0]), billType)) {
						applyBills.add(listSelectedRow);
					}else {
						prepayBills.add(listSelectedRow);
					}
				}
				Map<String, List<ListSelectedRow>> returnData = new HashMap<>();

				// Rows from two or more kinds only raise a tip, and the form stays open.
				if (loanBills.size() > 0 && applyBills.size() > 0 ||
						loanBills.size() > 0 && prepayBills.size() > 0 ||
						applyBills.size() > 0 && prepayBills.size() > 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("您选择了两种单据类型，只能选择一种类型的单据进行下推。", "loanBillToRepayBillSelectBillPlugin_2",
									"fi-er-formplugin", new Object[0]));
				} else if(loanBills.size() == 0 && applyBills.size() == 0 && prepayBills.size() == 0){
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择至少一条单据进行下推。", "loanBillToRepayBillSelectBillPlugin_3",
									"fi-er-formplugin", new Object[0]));
				} else {
					// All three keys are always put, so the parent gets empty lists for the kinds
					// not chosen.
					returnData.put("er_dailyloanbill", loanBills);
					returnData.put("er_tripreqbill", applyBills);
					returnData.put("er_prepaybill", prepayBills);
					this.getView().returnDataToParent(returnData);
					this.getView().close();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns bills of one entity that pass the status, balance and permission filters, and never
	 * returns null.
	 */
	private DynamicObject[] getBillMap(String appId, String entityNumber) {
		String selectFieds = getSelectFieds(entityNumber);
		Set<String> appSet = Stream.of("exp", "tra", "cexp").collect(Collectors.toSet());
		long userId = RequestContext.get().getCurrUserId();
		QFilter specialDataPermissionFilter;
		// For the exp, tra and cexp apps the platform's view permission filter is used; any other
		// app falls back to bills the user created or applied for.
		if (appSet.contains(appId)) {
			specialDataPermissionFilter = PermissionFilterUtil.getSpecialDataPermissionFilter(appId, entityNumber, "view",
					(ITimeService) this.getView().getService(ITimeService.class),
					(IUserService) this.getView().getService(IUserService.class));
		} else {
			specialDataPermissionFilter = new QFilter("creator", "=", userId);
			specialDataPermissionFilter.or(new QFilter("applier", "=", userId));
		}
		// Users listed in projectower are also let through, because this clause is OR'd into the
		// permission filter; when no permission filter is returned, this clause is left out too.
		QFilter qFilter = new QFilter("projectower.fbasedataid.id", "in", userId);
		if (specialDataPermissionFilter != null) {
			specialDataPermissionFilter.or(qFilter);
		}

		QFilter[] qFilters = { new QFilter("billstatus", "=",  "G"),
				new QFilter("balanceamount", ">", 0),
				specialDataPermissionFilter };
		DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, selectFieds, qFilters);
		return load != null ? load : new DynamicObject[0];
	}

	private static String getSelectFieds(String entityNumber) {
		// Fields shared by all three entities, plus the person field each entity needs for the
		// switch in afterCreateNewData.
		String selectFieds = "id, billno, description, currency, balanceamount, payamount, loanamount";
        if(entityNumber.equals("er_dailyloanbill")){
            selectFieds += ",expenseentryentity.reimburser";
        }
        if(entityNumber.equals("er_tripreqbill")){
            selectFieds +=  ",tripentry.travelers";
        }
		if(entityNumber.equals("er_prepaybill")){
			selectFieds +=  ",applier";
		}
        return selectFieds;
	}

	private String getBillType(String entityNumber){
		// Entity numbers other than the three return an empty label.
		String billType = "";
		switch (entityNumber){
			case "er_dailyloanbill":
				billType = ResManager.loadKDString( "借款单", "loanBillToRepayBillSelectBillPlugin_0", "fi-er-formplugin",
					new Object[0]);
				break;
			case "er_tripreqbill":
				billType = ResManager.loadKDString( "出差申请单（借）", "loanBillToRepayBillSelectBillPlugin_1", "fi-er-formplugin",
					new Object[0]);
				break;
			case "er_prepaybill":
				billType = ResManager.loadKDString( "预付单", "loanBillToRepayBillSelectBillPlugin_4", "fi-er-formplugin",
						new Object[0]);
				break;
		}
		return billType;
	}
}
