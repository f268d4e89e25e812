/*
 * Shows a bill relation graph once a bill form has bound its data. afterBindData reads the
 * optional "billId" custom parameter. It then calls buildMap, which assembles one source BillCard
 * with three target cards and hands them to the workflow service to draw in the current page. The
 * graph is rebuilt on every data bind.
 */
package kd.fi.er.formplugin.billingpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.model.BillCard;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 单据关联关系查看
 */
public class BillingBillRelViewPlugin extends AbstractBillPlugIn {

	private static final Log logger = LogFactory.getLog(BillingBillRelViewPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// Custom parameters may be absent, so they are checked before "billId" is read.
		if (customParams != null) {
			String billId = (String) customParams.get("billId");
			if (StringUtils.isNotEmpty(billId)) {
				logger.error("billId==" + billId);
			}
		}

		// 构造数据
		buildMap();


	}

	/**
	 * @Description: 构造数据
	 */
	private void buildMap() {
		// The source card's entity number and business key are reused below to identify it when
		// the graph is requested.
		BillCard srcBillCard = new BillCard();
		srcBillCard.setBillNo("A-001");
		srcBillCard.setBusinessKey("2050001582057119744");
		srcBillCard.setEntityName("Bill A");
		srcBillCard.setEntityNumber("testbill_a");


		// The three target cards share entity testbill_b and differ only in bill number and
		// business key.
		BillCard tgtBillCard1 = new BillCard();
		tgtBillCard1.setBillNo("B-001");
		tgtBillCard1.setBusinessKey("2050001766849765376");
		tgtBillCard1.setEntityName("Bill B");
		tgtBillCard1.setEntityNumber("testbill_b");

		BillCard tgtBillCard2 = new BillCard();
		tgtBillCard2.setBillNo("B-002");
		tgtBillCard2.setBusinessKey("2050001978334916608");
		tgtBillCard2.setEntityName("Bill B");
		tgtBillCard2.setEntityNumber("testbill_b");

		BillCard tgtBillCard3 = new BillCard();
		tgtBillCard3.setBillNo("B-003");
		tgtBillCard3.setBusinessKey("2050002021645299712");
		tgtBillCard3.setEntityName("Bill B");
		tgtBillCard3.setEntityNumber("testbill_b");


		// Targets are attached to the source card's own list, so the links in the graph come from
		// this nesting.
		srcBillCard.getTargets().add(tgtBillCard1);
		srcBillCard.getTargets().add(tgtBillCard2);
		srcBillCard.getTargets().add(tgtBillCard3);

		// Only the source card is listed; its three targets reach the service through getTargets.
		List<BillCard> billCards = new ArrayList<BillCard>();
		billCards.add(srcBillCard);

		// The page id ties the graph to this view, and the source card's entity number and
		// business key are passed alongside the card list.
		WorkflowServiceHelper.showBillRelationGraph(getView().getPageId(),
				billCards, srcBillCard.getEntityNumber(),
				srcBillCard.getBusinessKey());
	}



}
