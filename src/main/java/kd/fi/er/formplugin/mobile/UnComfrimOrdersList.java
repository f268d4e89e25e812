/*
 * Lists the current user's trip requests whose travel orders (plane, hotel, vehicle, train) still
 * await confirmation, on a mobile form with overdue, to-do and done tabs. On first display or on a
 * tab switch, buildReimburseOaBillNumContext loads the user's orders and sorts their OA bill
 * numbers into unreimbursed and reimbursed sets, plus an overdue set when asked for. initDefault
 * hands the chosen set to fillEntryEntityData, which loads the matching trip requests and their
 * orders and writes one grid row per request with per-type order counts and a summed amount. The
 * grid and the "flexinfo" placeholder panel are always shown one at a time. Clicking a row opens
 * the er_unconfirmbillinfo page for that request.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单待确认单据列表
 */
public class UnComfrimOrdersList extends AbstractMobFormPlugin implements RowClickEventListener, TabSelectListener {

	private static Log logger = LogFactory.getLog(UnComfrimOrdersList.class);

	/**
	 * Keys of the tabs in "TabAp"; tabSelected switches on these values, so they must match the
	 * tab control keys exactly.
	 */
	protected final static String OVERDUE_TAB = "overduetab";
	protected final static String TODOTAB = "todotab";
	protected final static String DIDTAB = "didtab";

	// 注册监听
	public void registerListener(EventObject e) {
		Tab tab = (Tab) this.getControl("TabAp");
		tab.addTabSelectListener(this);

		// Row clicks on the entry grid go to entryRowClick, which opens the order page for the
		// focused row.
		AbstractGrid grid = (AbstractGrid) getView().getControl("unconfrimentity");
		grid.addRowClickListener(this);

		addClickListeners("labelap_view","labelap_reimburse");
	}

	// 创建新数据事件
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Tab tab = (Tab) this.getControl("TabAp");
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		// With non-empty custom params and no "isOverdue" key, this branch only activates the
		// to-do tab and loads no rows itself. With no params at all, or when "isOverdue" is
		// present, the overdue numbers are loaded straight into the grid.
		if (!map.isEmpty() && map.get("isOverdue") == null) {
			tab.activeTab(TODOTAB); // 默认激活待办
		} else {
			// 默认加载超期数据
			ReimburseOaBillNumContext context = buildReimburseOaBillNumContext(true);
			initDefault(context.overdueSet, false);
		}
	}

	/**
	 * 构建报销OA单据编号上下文
	 * 
	 * @param overTime 是否按超期时间上下文数据处理
	 * @return
	 */
	private ReimburseOaBillNumContext buildReimburseOaBillNumContext(boolean overTime) {
		ReimburseOaBillNumContext ctx = new ReimburseOaBillNumContext();
		Long userId = CommonServiceHelper.getCurrentUserID();
		// One query fetches every order of the user; the four filters then split it by
		// orderformid, and orders of any other form id are ignored.
		DynamicObjectCollection allOrders = CommonServiceHelper.getTripOrderObj(userId, "er_allorderbill");
		List<DynamicObject> plane = filterByForm(allOrders, "er_planebill");
		List<DynamicObject> hotel = filterByForm(allOrders, "er_hotelbill");
		List<DynamicObject> car = filterByForm(allOrders, "er_vehiclebill");
		List<DynamicObject> train = filterByForm(allOrders, "er_trainbill");

		fillReimburseSet(plane, ctx.unReimburseSet, ctx.reimburseSet);
		fillReimburseSet(hotel, ctx.unReimburseSet, ctx.reimburseSet);
		fillReimburseSet(car, ctx.unReimburseSet, ctx.reimburseSet);
		fillReimburseSet(train, ctx.unReimburseSet, ctx.reimburseSet);

		// The overdue lookup runs only for the overdue tab or the initial overdue load; otherwise
		// overdueSet stays empty.
		if (overTime) {
			// 加载超期数据
			List<DynamicObject> overdue = new TripOrderBillOvertimeHelper().getOrderToRemind(userId);
			for (DynamicObject order : overdue) {
				String billNum = order.getString("oabillnum");
				// Orders without an OA bill number are dropped, and repeated numbers collapse into
				// one set entry.
				if (billNum != null) {
					ctx.overdueSet.add(billNum);
				}
			}
		}
		return ctx;
	}

	/**
	 * Three sets of OA bill numbers for one load. One number can be in both reimbursement sets
	 * when orders under it differ in their isReimburse flag.
	 */
	private static class ReimburseOaBillNumContext {
		Set<String> overdueSet = new HashSet<>();
		Set<String> unReimburseSet = new HashSet<>();
		Set<String> reimburseSet = new HashSet<>();
	}

	private void fillReimburseSet(List<DynamicObject> orders, Set<String> unReSet, Set<String> reSet) {
		// An order whose total equals this initial amount is treated as not yet priced and
		// skipped. compareTo ignores scale, so 5.0 and 5.00 count as equal.
		BigDecimal init = ConvertUtil.getOrderAmountInit();
		for (DynamicObject ord : orders) {
			BigDecimal total = ord.getBigDecimal("totalamount");
			String billNo = ord.getString("oaBillNum");
			if (total == null || init.compareTo(total) == 0) {
				// 订单金额仍为初始值，跳过
				continue;
			}
			if (StringUtils.isBlank(billNo.trim()) || StringUtils.isEmpty(billNo.trim())) {
				// 无OA单号，跳过
				continue;
			}
			// The order's own reimbursed flag decides which set gets its OA bill number.
			if (ord.getBoolean("isReimburse")) {
				reSet.add(billNo);
			} else {
				unReSet.add(billNo);
			}
		}
	}

	private List<DynamicObject> filterByForm(DynamicObjectCollection all, String formId) {
		// The form id comparison ignores case.
		return all.stream().filter(o -> formId.equalsIgnoreCase(o.getString("orderformid")))
				.collect(Collectors.toList());
	}

	// 填充表体字段
	private void fillEntryEntityData(IDataModel model, Set<String> OaBillNumSet, boolean isReimburse) {

		if (!OaBillNumSet.isEmpty()) {
			// Every exit after this point calls endInit, either before an early return or at the
			// end of the method.
			model.beginInit();// 标识界面初始化环境开始
			// Only orders whose reimbursed state matches isReimburse come back, so the done tab
			// counts reimbursed orders and the other tabs count unreimbursed ones.
			DynamicObject[] orderCols = CommonServiceHelper.getTripOrderByNumber(OaBillNumSet, isReimburse);
			if (orderCols.length == 0) {
				model.endInit();
				showInfoOnly();
				return;
			}

			// Grouping by OA bill number lets each trip request row pick up its own orders; the
			// request's billno is the key looked up later.
			Map<String, List<DynamicObject>> oaBillMap = Arrays.stream(orderCols)
					.collect(Collectors.groupingBy(d -> d.getString("oabillnum")));

			int rowIndex = 0;
			IErDao tripDao = ErDaoFactory.getInstance("er_tripreqbill");
			// OA bill numbers are matched against trip request bill numbers, so a number with no
			// such request produces no row.
			DynamicObject[] reqTripInfos = tripDao.query(
					"id,description,currency,applier,bizdate,amount,billno", new QFilter("billno", "in", OaBillNumSet)); // 出差申请单
			if (reqTripInfos == null || reqTripInfos.length == 0) {
				model.endInit();
				showInfoOnly();
				return;
			}
			// All rows are created up front, one per returned request, and then filled by position
			// through rowIndex.
			model.batchCreateNewEntryRow("unconfrimentity", reqTripInfos.length);
			for (DynamicObject reqTripInfo : reqTripInfos) {
				if (reqTripInfo == null) {
					continue;
				}

				Long reqTripId = (Long) reqTripInfo.getPkValue(); // 申请单ID
				String description = reqTripInfo.getString("description"); // 申请摘要
				DynamicObject currency = reqTripInfo.getDynamicObject("currency"); // 申请币种
				DynamicObject applier = reqTripInfo.getDynamicObject("applier"); // 申请人
				Date bizdate = reqTripInfo.getDate("bizdate"); // 申请日期
				String billNo = reqTripInfo.getString("billno"); // 单据编号

				model.setValue("reqtripid", reqTripId, rowIndex);
				model.setValue("description", description, rowIndex);
				model.setValue("applier", ErCommonUtils.getPk(applier), rowIndex);
				model.setValue("currency", ErCommonUtils.getPk(currency), rowIndex);
				model.setValue("bizdate", bizdate, rowIndex);
				model.setValue("billNo", billNo, rowIndex);
				model.setValue("isreimburse", isReimburse, rowIndex);

				// Example: a request with plane orders of 500 and 300 and a hotel order of 200
				// gets plane_count 2, hotel_count 1 and amount 1000.
				int planeCount = 0, hotelCount = 0, carCount = 0, trainCount = 0;
				BigDecimal amount = BigDecimal.ZERO;
				List<DynamicObject> oaBillOrderList = oaBillMap.get(billNo);
				if (oaBillOrderList == null || oaBillOrderList.isEmpty()) {
					// A request with no matching orders gets no counts or amount written.
					rowIndex++;
					continue;
				}
				for (DynamicObject oaBillOrder : oaBillOrderList) {
					BigDecimal totalamount = oaBillOrder.getBigDecimal("totalamount");
					amount = amount.add(totalamount);// 计算总额
					String orderformid = oaBillOrder.getString("orderformid");
					// Orders of an unlisted form id still add to the amount but raise no count.
					switch (orderformid) {
					case "er_planebill":
						planeCount++;
						break;
					case "er_hotelbill":
						hotelCount++;
						break;
					case "er_vehiclebill":
						carCount++;
						break;
					case "er_trainbill":
						trainCount++;
						break;
					default:
						break;
					}
				}

				model.setValue("plane_count", planeCount, rowIndex);
				model.setValue("hotel_count", hotelCount, rowIndex);
				model.setValue("car_count", carCount, rowIndex);
				model.setValue("train_count", trainCount, rowIndex);
				model.setValue("amount", amount, rowIndex);
				rowIndex++;
			}
		} else {
			// 显示界面上默认的图片和下面的两个labe
			showInfoOnly();
		}

		model.endInit();// 标识界面初始化环境结束
		// The grid is refreshed only after endInit, so the rows written above become visible
		// together.
		this.getView().updateView("unconfrimentity");
		showGrid(true);
	}

	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		IDataModel model = this.getModel();
		// Rows from the previous tab are cleared first, so a tab with no data shows no stale rows.
		model.deleteEntryData("unconfrimentity");
		this.getView().updateView("unconfrimentity");

		// Only the overdue tab pays for the overdue query.
		boolean overTime = OVERDUE_TAB.equals(tabKey);
		ReimburseOaBillNumContext context = buildReimburseOaBillNumContext(overTime);

		switch (tabKey) {
		case OVERDUE_TAB:
			initDefault(context.overdueSet, false);
			break;
		case TODOTAB:
			initDefault(context.unReimburseSet, false);
			break;
		case DIDTAB:
			// The done tab queries reimbursed orders and marks its rows as reimbursed.
			initDefault(context.reimburseSet, true);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化
	 *
	 * @param billNos     OA单号集合
	 * @param isReimburse 是否查已报销单据
	 */
	private void initDefault(Set<String> billNos, boolean isReimburse) {
		if (!billNos.isEmpty()) {
			fillEntryEntityData(this.getModel(), billNos, isReimburse);
		} else {
			// 显示界面上默认的图片和下面的两个labe
			showInfoOnly();
		}
	}

	/**
	 * 表格与默认图片互斥显示
	 *
	 * @param show 是否显示表格
	 */
	private void showGrid(boolean show) {
		// Passing true shows the grid and hides the placeholder; false does the reverse.
		this.getView().setVisible(!show, "flexinfo");// 默认显示的图片
		this.getView().setVisible(show, "unconfrimentity");// 预订添加的列表
	}

	/**
	 * 表格不可见,默认显示图片/labe
	 */
	private void showInfoOnly() {
		this.getView().setVisible(true, "flexinfo");// 默认显示的图片
		this.getView().setVisible(false, "unconfrimentity");// 预订添加的列表
	}

	/**
	 * 点击行打开对应的订单信息页面
	 */
	public void entryRowClick(RowClickEvent rowClickEvent) {

		ChoooseEntryRow();
	}

	/**
	 * 打开当前选中行的订单信息页面，传递单号、申请人等参数
	 */
	private void ChoooseEntryRow() {
		// 先获取当前选择的行
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("unconfrimentity");
		// The focused row decides which request opens; with no usable row the entity is null and
		// nothing opens.
		int index = grid.getEntryState().getFocusRow();
		// 根据行数获取DynamicObject
		DynamicObject selectEntry = this.getModel().getEntryRowEntity("unconfrimentity", index);
		if (selectEntry == null) {
			return;
		}
		String description = selectEntry.getString("description");
		DynamicObject applier = selectEntry.getDynamicObject("applier");
		boolean isReimburse = selectEntry.getBoolean("isReimburse");

		// The applier id stays 0 when the row has no applier.
		long applierId = 0L;
		if (applier != null) {
			applierId = (Long) applier.getPkValue();
		}
		String billNo = selectEntry.getString("billno");

		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("formId", "er_unconfirmbillinfo");
		// The page caption follows the row's reimbursed flag.
		if (isReimburse) {
			paramMap.put("formName",
					ResManager.loadKDString("已报销订单", "UnComfrimOrdersList_0", "fi-er-formplugin"));
		} else {
			paramMap.put("formName",
					ResManager.loadKDString("待报销订单", "UnComfrimOrdersList_1", "fi-er-formplugin"));
		}
		paramMap.put("formType", "5");
		paramMap.put("needCallBack", Boolean.TRUE);

		Map<String, Object> mapCustomParam = new HashMap<>();
		// The opened page receives these values as its custom parameters.
		mapCustomParam.put("billNo", billNo);
		mapCustomParam.put("currencyId", String.valueOf("01"));
		mapCustomParam.put("applierId", String.valueOf(applierId));
		mapCustomParam.put("description", description);
		mapCustomParam.put("isReimburse", isReimburse);
		paramMap.put("customParam", mapCustomParam);

		ShowPageUtils.showPage(paramMap, this);
	}
}
