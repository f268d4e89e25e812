/*
 * Extends the trip-standard control plugin for expense bills whose trip entries ("tripentry") each
 * hold a collection of detail rows ("entryentity"). It copies trip-entry values (travelers, trip
 * area, days, dates) down to the detail rows when rows are added, when a bill is pushed from a
 * source bill, or when a trip-entry field changes. It also adds a grouped over-standard check:
 * detail rows of one trip entry that share an expense item and currency are summed and compared
 * with a standard looked up for the trip entry's travelers. Results are written back as per-row
 * "isover" / "tripstdsumupover" flags and the trip entry's "isoverstd" flag. Per-thread and
 * per-action caches hold group results and looked-up standards so repeated checks in one request
 * reuse them.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.SettlementTypeEnum;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractTripStdCtrlForCardStylePlugin extends AbstractTripStdCtrlPlugin {
	private static Log logger = LogFactory.getLog(AbstractTripStdCtrlForCardStylePlugin.class);
	/**
	 * Used as the key for both the application cache and ErStdConfig when reading the
	 * standard-control upgrade timestamp in isOldBillOfStdCtrl.
	 */
	private static final String stdCtrlUpgradeDate = "stdCtrlUpgradeDate1_0";
	/**
	 * Memoised result of isOldBillOfStdCtrl for this plugin instance; null means it has not been
	 * computed yet.
	 */
	private Boolean isOldBillOfStdCtrl_result = null;

	@Override
	public void afterBindData(EventObject e) {
		// Runs before the superclass's afterBindData, so values filled in after a push conversion
		// are already in the model when the superclass's binding logic runs.
		this.afterSrcConvert();
		super.afterBindData(e);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entityName = e.getEntryProp().getName();
		if ("entryentity".equals(entityName)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity row : rowDataEntities) {
				int tripEntryIndex = row.getParentRowIndex();
				DynamicObject tripEntry = (DynamicObject) getModel().getDataEntity(true)
						.getDynamicObjectCollection("tripentry").get(tripEntryIndex);

				int detailIndex = row.getRowIndex();

				// 设置出差人
				DynamicObjectCollection travlers = tripEntry.getDynamicObjectCollection("travelers");
				getModel().setValue("trip2travelers", travlers, detailIndex, tripEntryIndex);
				// The count is stored alongside the collection; a trip entry with no travelers
				// collection gets a count of 0.
				getModel().setValue("trip2travelerscount", travlers == null ? 0 : travlers.size(), detailIndex,
						tripEntryIndex);

				// 设置出差地点、天数、开始时间、结束时间
				getModel().setValue("triparea", tripEntry.getDynamicObject("tripentryarea"), detailIndex,
						tripEntryIndex);
				getModel().setValue("daycount", tripEntry.getInt("tripday"), detailIndex, tripEntryIndex);
				getModel().setValue("trip2startdate", tripEntry.get("startdate"), detailIndex, tripEntryIndex);
				getModel().setValue("trip2enddate", tripEntry.get("enddate"), detailIndex, tripEntryIndex);
			}
		}

	}

	/**
	 * 下推转换后补充出差地点、出差人等信息
	 */
	private void afterSrcConvert() {

		IDataModel model = this.getModel();

		// 根据来源单据标识判断是否是转换操作
		if (model.getDataEntity().getDataEntityState().isPushChanged()) {

			DynamicObjectCollection tripEntryCollction = model.getDataEntity(true)
					.getDynamicObjectCollection("tripentry");

			for (int i = 0; i < tripEntryCollction.size(); i++) {
				DynamicObject tripEntry = tripEntryCollction.get(i);
				DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
				DynamicObject tripEntryArea = tripEntry.getDynamicObject("tripentryarea");

				// 补填出差地点
				if (tripEntryArea == null) {
					// The trip area is resolved from the destination city ("to") and the
					// organisation field named by getTripAreaOrgType, through the service proxy
					// built on the current data entity.
					String orgType = ErCommonUtils.getTripAreaOrgType();

					DynamicObject org = (DynamicObject) model.getValue(orgType);

					IErTripStdService stdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(),
							getModel().getDataEntity()).getInstance();

					tripEntryArea = stdService.getTripAreaByCityIdAndCompanyId((Long) ErCommonUtils
							.getPk(tripEntry.getDynamicObject("to")), (Long) ErCommonUtils.getPk(org));

					// The local tripEntryArea is also used below as the default for the detail
					// rows of this same entry, so rows get the newly resolved area even before the
					// model reflects it.
					model.setValue("tripentryarea", tripEntryArea, i);
				}

				DynamicObjectCollection detailColl = ((DynamicObject) tripEntryCollction.get(i))
						.getDynamicObjectCollection("entryentity");
				for (int j = 0; j < detailColl.size(); j++) {
					DynamicObject detailEntry = (DynamicObject) detailColl.get(j);

					// 未选出差人，则补充出差人
					if (detailEntry.getDynamicObjectCollection("trip2travelers").isEmpty()) {
						model.setValue("trip2travelers", travelers, j, i);
					}

					//未选出差地点，则补充出差地点
					if (detailEntry.getDynamicObject("triparea") == null) {
						// The primary key is passed rather than the object; if tripEntryArea is
						// still null here, getPk decides what is written.
						model.setValue("triparea", ErCommonUtils.getPk(tripEntryArea), j, i);
					}

					// 未选择标准控制，则默认未超标
					if (StringUtils.isEmpty(detailEntry.getString("isover"))) {
						// An empty "isover" is treated as not over standard ("0"), so later checks
						// that compare it with "1" behave predictably.
						model.setValue("isover", "0", j, i);
					}
				}
			}
		}

	}

	@Override
	@SdkDeprecated
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
		switch (propName) {
		// 如果修改公司，重新计算所有出差分录的出差地点
		case "company":
			refreshAllTripEntryTripArea();
			break;
		// 如果修改目的地，重新计算出差地点
		case "to":
			DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("tripentry");
			// The current trip area's key is passed on so setTripEntryTripArea can skip writing
			// when the lookup returns the same area.
			DynamicObject oldTripArea = ((DynamicObject) tripEntryCollction.get(rowIndex))
					.getDynamicObject("tripentryarea");
			Object oldPkValue = oldTripArea == null ? null : oldTripArea.getPkValue();
			setTripEntryTripArea(rowIndex, newValue, getCompanyId(), oldPkValue);
			break;
		// 如果修改出差地点，则为该分录下所有明细行重新设置出差地点
		case "tripentryarea":
			updateDetailPropertyOfTripEntry("triparea", newValue, rowIndex);
			break;
		// 如果修改出差人，则为该分录下所有的不是按月结算的明细行重新设置出差人
		case "travelers":
			updateDetailPropertyOfTripEntry("trip2travelers", newValue, rowIndex);
			break;
		// 如果修改出差天数，则为该分录下所有明细行重新设置出差天数
		case "tripday":
			updateDetailPropertyOfTripEntry("daycount", newValue, rowIndex);
			break;
		// 如果修改出差开始日期，则为该分录下所有的不是按月结算的明细行重新设置出差开始日期
		case "startdate":
			updateDetailPropertyOfTripEntry("trip2startdate", newValue, rowIndex);
			break;
		// 如果修改出差结束日期，则为该分录下所有的不是按月结算的明细行重新设置出差结束日期
		case "enddate":
			updateDetailPropertyOfTripEntry("trip2enddate", newValue, rowIndex);
			break;
		case "expenseitem":
			// The old expense item is passed so the group the row has just left can be re-checked;
			// see repairIFSumGroupStdIsNotOver.
			repairIFSumGroupStdIsNotOver(true, (DynamicObject) oldValue, parentRowIndex, rowIndex);
			break;
		case "entrycurrency":
			// Same as the expense-item case, but the old value is the previous currency.
			repairIFSumGroupStdIsNotOver(false, (DynamicObject) oldValue, parentRowIndex, rowIndex);
			break;
		}
	}

	/**
	 * 老单据（创建时间早于超标升级时间）不走只设置标准显示信息的逻辑
	 */
	@Override
	protected boolean isOnlySetTripStdShowInfoOfEntry(int parentEntryIndex, int curEntryIndex) {
		// Bills created before the upgrade timestamp always take the full check path instead of
		// only setting the display information.
		if (this.isOldBillOfStdCtrl())
			return false;
		return super.isOnlySetTripStdShowInfoOfEntry(parentEntryIndex, curEntryIndex);
	}

	/**
	 * A bill counts as old when an upgrade timestamp is configured and is later than the bill's
	 * create time. For example, upgrade 1000 and createtime 900 gives true; with no configured
	 * timestamp the result is always false.
	 */
	private boolean isOldBillOfStdCtrl() {
		if (this.isOldBillOfStdCtrl_result != null) {
			return this.isOldBillOfStdCtrl_result.booleanValue();
		}

		// The application cache is tried first; on a miss the value is read from ErStdConfig,
		// parsed as a long and put back into the cache for later calls.
		Long upgradeDate = (Long) ErCommonUtils.getKeyValueFromAppCache(stdCtrlUpgradeDate, Long.class);
		if (upgradeDate == null) {
			String value = ErStdConfig.get(stdCtrlUpgradeDate);
			if (value != null) {
				upgradeDate = Long.valueOf(value);
				ErCommonUtils.putKeyValueToAppCache(stdCtrlUpgradeDate, upgradeDate);
			}
		}

		Date createDate = this.getModel().getDataEntity().getDate("createtime");
		Long createTime;
		if (createDate == null) {
			// An unsaved bill without a create time is compared using the current time, so it is
			// old only if the configured timestamp lies in the future.
			createTime = Long.valueOf(System.currentTimeMillis());
		} else {
			createTime = Long.valueOf(createDate.getTime());
		}

		if (upgradeDate != null && upgradeDate.compareTo(createTime) > 0)
			this.isOldBillOfStdCtrl_result = Boolean.TRUE;
		else
			this.isOldBillOfStdCtrl_result = Boolean.FALSE;

		return this.isOldBillOfStdCtrl_result.booleanValue();
	}

	@Override
	protected Set<Long> getTravelersOfEntry(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
		if (entry.getDynamicObjectCollection("trip2travelers").size() > 0)
			return super.getTravelersOfEntry(entry, parentEntryIndex, curEntryIndex);

		DynamicObject tripEntry = (DynamicObject) getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry").get(parentEntryIndex);
		DynamicObjectCollection tripEntryTravers = tripEntry.getDynamicObjectCollection("travelers");
		if (tripEntryTravers.size() > 0 && isOldBillOfStdCtrl()) {
			// 老单据时，将出差人从分录头上填写到分录行上
			getModel().setValue("trip2travelers", tripEntryTravers, curEntryIndex, parentEntryIndex);
		}
		// Rows whose base-data reference is null are skipped, and ids are read from the
		// "fbasedataid_id" key, so duplicates collapse in the returned set.
		return tripEntry.getDynamicObjectCollection("travelers").stream()
				.filter((traveler) -> null != traveler.get("fbasedataid"))
				.map((traveler) -> Long.valueOf(traveler.getLong("fbasedataid_id")))
				.collect(Collectors.toSet());
	}

	@SdkDeprecated
	@Override
	protected DynamicObject getTripAreaOfEntry(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
		DynamicObject tripArea = super.getTripAreaOfEntry(entry, parentEntryIndex, curEntryIndex);

		if (tripArea == null) {
			tripArea = ((DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("tripentry")
					.get(parentEntryIndex)).getDynamicObject("tripentryarea");

			if (tripArea != null && isOldBillOfStdCtrl()) {
				getModel().setValue("triparea", tripArea, curEntryIndex, parentEntryIndex);
			}
		}
		return tripArea;
	}

	/**
	 * 修改公司，刷新出差地点
	 */
	private void refreshAllTripEntryTripArea() {

		// 公司字段为空，不重新设置
		Long companyId = getCompanyId();
		// getCompanyId returns 0 when the company field is empty, and in that case existing areas
		// are left untouched.
		if (companyId.compareTo(Long.valueOf(0L)) == 0) {
			return;
		}

		// 收集所有分录的目的地id，去查找对应的出差地点
		DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		logger.info("cacheTripArea");
		this.cacheTripArea(tripEntryCollction);
		logger.info("loopTripEntry size=" + tripEntryCollction.size());
		// 循环设置分录出差地点
		for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
			DynamicObject tripEntry = (DynamicObject) tripEntryCollction.get(tripEntryIndex);
			DynamicObject oldTripArea = ((DynamicObject) tripEntryCollction.get(tripEntryIndex))
					.getDynamicObject("tripentryarea");
			Object oldPkValue = oldTripArea == null ? null : oldTripArea.getPkValue();
			setTripEntryTripArea(tripEntryIndex, tripEntry.get("to"), companyId, oldPkValue);
		}
		logger.info("loopTripEntry finish");
	}

	/**
	 * 查询所有目的地对应的标准，缓存在本地
	 * 
	 * @param tripEntryCollction
	 *            出差信息分录
	 */
	@SuppressWarnings("unchecked")
	private void cacheTripArea(DynamicObjectCollection tripEntryCollction) {
		String orgType = ErCommonUtils.getTripAreaOrgType();
		DynamicObject org = (DynamicObject) getModel().getValue(orgType);
		Long orgId = ErCommonUtils.getPk(org);
		// 同一公司下目的地城市与值的映射
		Map<String, DynamicObject> cityTripAreaMap = new HashMap<>(16);

		// 获取目的地的id列表
		Set<Object> toCityIds = tripEntryCollction.stream()
				.filter(v -> v.getDynamicObject("to") != null)
				.map(v -> ((DynamicObject) v.getDynamicObject("to")).getPkValue()).collect(Collectors.toSet());
		// 获取城市对应的标准
		QFilter filter = new QFilter("entryentity.city.id", "in", toCityIds);
		filter.and(new QFilter("enable", "=", true));

		QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", orgId);
		if (null != baseFilter) {
			filter.and(baseFilter);
		}
		Map<Object, DynamicObject> tripAreas = BusinessDataServiceHelper.loadFromCache("er_triparea",
				"id,entryentity.city", new QFilter[] { filter });

		for (DynamicObject tripArea : tripAreas.values()) {
			DynamicObjectCollection tripAreaEntries = tripArea.getDynamicObjectCollection("entryentity");
			for (DynamicObject tripAreaEntry : tripAreaEntries) {
				Object cityId = tripAreaEntry.get("city");
				String key = String.format("%s,%s", ErCommonUtils.getPk(cityId), orgId);
				// When several trip areas cover the same city, the first one returned keeps the
				// key and later ones are ignored.
				if (!cityTripAreaMap.containsKey(key)) {
					cityTripAreaMap.put(key, tripArea);
				}
			}
		}
		// 将目的地与标准的映射信息缓存到本地缓存
		ActionLocalCache.get()
				.put("kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.CITY_TRIP_AREA", cityTripAreaMap);
	}

	/**
	 * 根据目的地匹配并设置出差信息分录中出差地点
	 * 
	 * @param rowIndex
	 *            分录数据索引
	 * @param to
	 *            目的地
	 * @param orgId
	 *            公司id
	 * @param oldValuePk
	 *            原有出差地点主键
	 */
	private void setTripEntryTripArea(int rowIndex, Object to, Long orgId, Object oldValuePk) {
		if (to == null) {
			// 如果目的地为空，则将出差地点设为空
			getModel().setValue("tripentryarea", null, rowIndex);
			return;
		}
		Long toCityId = (Long) ((DynamicObject) to).getPkValue();

		String orgType = ErCommonUtils.getTripAreaOrgType();
		DynamicObject org = (DynamicObject) getModel().getValue(orgType);

		IErTripStdService stdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(), getModel().getDataEntity())
				.getInstance();
		DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId, (Long) ErCommonUtils.getPk(org));
		if (tripArea != null) {
			// Writes only when there was no previous area or the key differs. For example, old key
			// 5 and match 5 writes nothing, while old key 5 and match 6 writes 6.
			if (oldValuePk == null || (oldValuePk != null && !tripArea.getPkValue().equals(oldValuePk))) {
				getModel().setValue("tripentryarea", tripArea.getPkValue(), rowIndex);
			}
		} else {
			getModel().setValue("tripentryarea", null, rowIndex);
		}
	}

	/**
	 * 更新出差信息分录下明细行的某字段，出差人、起止日期等字段跳过按月结算的明细行
	 *
	 * @param propName
	 *            字段名
	 * @param newValue
	 *            字段新值
	 * @param tripEntryIndex
	 *            出差信息分录索引
	 */
	private void updateDetailPropertyOfTripEntry(String propName, Object newValue, int tripEntryIndex) {

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection tripColl = dataEntity.getDynamicObjectCollection("tripentry");
		// 分录不存在或单据类型不为0时不处理
		if (tripColl.size() <= tripEntryIndex || !dataEntity.getString("billkind").equals("0")) {
			return;
		}

		DynamicObjectCollection detailColl = ((DynamicObject) tripColl.get(tripEntryIndex))
				.getDynamicObjectCollection("entryentity");
		IDataModel model = getModel();
		for (int detailIndex = 0; detailIndex < detailColl.size(); detailIndex++) {

			// The write happens when the field is not one of the four traveler/date fields, or
			// when the row is not month-settled.
			if (!Arrays.asList("trip2travelers", "trip2startdate", "trip2enddate", "trip2travelerscount")
					.contains(propName)
					|| !SettlementTypeEnum.MONTH_SETTLEMENT.getCode()
							.equals(((DynamicObject) detailColl.get(detailIndex)).get("settlementtype"))) {
				model.setValue(propName, newValue, detailIndex, tripEntryIndex);
			}
		}
	}

	@Deprecated
	protected boolean checkAccdAllowanceEntryStdIsOver(DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
		return checkAccdAllowanceEntryStdIsOver(entry, parentEntryIndex, curEntryIndex, null);
	}

	/**
	 * 校验当前行是否超标，需要汇总校验时按费用项目、币别分组汇总判断，并同步更新同组其他行的超标标识
	 */
	@Override
	protected boolean checkAccdAllowanceEntryStdIsOver(DynamicObject entry, int parentEntryIndex, int curEntryIndex,
			StdPreCalContext stdPreCalContext) {
		logger.info("AlexTest >>>>>>>checkAccdAllowanceEntryStdIsOver>>>>>>sart>>>>");
		boolean curEntryIsOver = false;
		// Settings come from the pre-calculation context when it carries them, otherwise from
		// system parameters for the bill's company.
		boolean tripStdNeedOnlySumCheck = stdPreCalContext != null && stdPreCalContext.getTripStdNeedOnlySumCheck() != null
				? stdPreCalContext.getTripStdNeedOnlySumCheck().booleanValue() : SystemParamterUtil.getTripStdNeedOnlySumCheck(getCompanyId());
		logger.debug("tripStdNeedOnlySumCheck:" + tripStdNeedOnlySumCheck);
		// 如果不是 需要只进行汇总校验的话，计算当前行是否超标，否扣直接默认为false
		if (!tripStdNeedOnlySumCheck) {
			// In sum-only mode the per-row check is skipped, so curEntryIsOver stays false and
			// only the grouped result counts.
			curEntryIsOver = super.checkAccdAllowanceEntryStdIsOver(entry, parentEntryIndex, curEntryIndex,
					stdPreCalContext);
		}
		// 添加变量，代表汇总超标结果，默认为是否超标
		boolean stdSumIsOver = curEntryIsOver;
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String billKind = dataEntity.getString("billkind");
		boolean sumcheck = stdPreCalContext != null && stdPreCalContext.getTripStdNeedSumCheck() != null 
				? stdPreCalContext.getTripStdNeedSumCheck().booleanValue() : SystemParamterUtil.getTripStdNeedSumCheck(getCompanyId());
		if (logger.isDebugEnabled()) {
			logger.debug("sumcheck:" + sumcheck);
		}
		// The grouped check applies only to bill kind "0" with sum checking on, for rows not
		// marked "useroutstdctrl" and with a currency set.
		if ("0".equals(billKind) && sumcheck && !entry.getBoolean("useroutstdctrl") && entry.getDynamicObject("entrycurrency") != null) {
			 //超标标准 & 是否需要总数校验
			
			DynamicObjectCollection tripEntryColl = dataEntity.getDynamicObjectCollection("tripentry");
			if (tripEntryColl.size() > parentEntryIndex) {
				DynamicObjectCollection detailColl = ((DynamicObject) tripEntryColl.get(parentEntryIndex))
						.getDynamicObjectCollection("entryentity");

				String[] groupKeys = new String[] { "expenseitem", "entrycurrency" };

				// Group key is the expense item key followed by the currency key, and the cache
				// key adds the trip-entry index. For example, trip entry 0, item 12 and currency 3
				// gives "sumGroupOverResult_0_123".
				String groupKey = fetchGroupKey(entry, groupKeys);
				String sumGroupCacheKey = "sumGroupOverResult_" + parentEntryIndex + "_" + groupKey;
				// ThreadCache keeps the group result for the rest of the thread, so other rows of
				// the same group reuse it instead of recomputing the sum.
				Boolean cachedSumResult = (Boolean) ThreadCache.get(sumGroupCacheKey);

			 if (cachedSumResult != null) {
			        // 已有缓存结果，直接用
			        stdSumIsOver = cachedSumResult.booleanValue();
			        // On a cache hit only the current row is flagged; the other rows of the group
			        // were already updated when the result was first computed.
			        if (stdSumIsOver) {
			            // 汇总超标时设置当前行汇总超标标识
			        	getModel().setValue("tripstdsumupover", Boolean.TRUE, curEntryIndex, parentEntryIndex);
			        	
			        }
			    } else {
			    	logger.info("AlexTest checkSumGroupStdIsOver start");
			    	 // 缓存没有，再进行计算
			        stdSumIsOver = checkSumGroupStdIsOver(entry, detailColl, parentEntryIndex, curEntryIndex, stdPreCalContext, groupKeys);
			        logger.info("AlexTest checkSumGroupStdIsOver end");
			        // The result is cached before the loop below, which calls back into the
			        // superclass check for other rows.
			        ThreadCache.put(sumGroupCacheKey, stdSumIsOver);
			     // 计算完后需要设置其他同组行
			        String isOver = stdSumIsOver ? "1" : "0";
			        for (int i = 0; i < detailColl.size(); i++) {
			            DynamicObject detailEntry = (DynamicObject) detailColl.get(i);

						// 超标的分组行，都需要更新超标标志
						if (entry.get("expenseitem").equals(detailEntry.get("expenseitem")) && entry.get("entrycurrency").equals(detailEntry.get("entrycurrency"))) {
			                if (stdSumIsOver && i != curEntryIndex) {
			                	getModel().setValue("tripstdsumupover", stdSumIsOver, i, parentEntryIndex);
								// A group over its sum standard marks every other member as over,
								// even if the member is within its own standard.
								getModel().setValue("isover", isOver, i, parentEntryIndex);
			                } else if (!stdSumIsOver && i != curEntryIndex) {
								//没超标但是有超标标识的，需要计算一下
								if ("1".equals(detailEntry.getString("isover"))) {
									// 只进行汇总校验的话，不再计算
									if(!tripStdNeedOnlySumCheck) {
										boolean result = super.checkAccdAllowanceEntryStdIsOver(detailEntry, parentEntryIndex, i, stdPreCalContext);
										if (!result) {
											getModel().setValue("isover", "0", i, parentEntryIndex);
										}
									} else {
										getModel().setValue("isover", "0", i, parentEntryIndex);
									}
								}
							}
			            }
			        }
			        logger.info("AlexTest checkSumGroupStdIsOver 循环结束");
			        if(stdSumIsOver) {
			        	getModel().setValue("tripstdsumupover", Boolean.valueOf(true), curEntryIndex, parentEntryIndex);
			        }
			    }
			}
		}
		// 只进行汇总校验时取汇总结果，否则汇总结果跟当前行结果都算进去
		return tripStdNeedOnlySumCheck ? stdSumIsOver : (curEntryIsOver || stdSumIsOver);
	}

	/**
	 * Sums "orientryamount" over every row in the same expense item and currency group and
	 * compares it with one standard amount. That amount is derived from the given row's day count,
	 * high-season days and travelers; the result is false when inputs are missing or no standard
	 * is found.
	 */
	private boolean checkSumGroupStdIsOver(DynamicObject entryObject, DynamicObjectCollection entryColl, int cardIndex,
			int rowIndex, StdPreCalContext stdPreCalContext, String... groupPrppertyName) {
		boolean isOver = false;

		// Returns false when the row or collection is null or empty, or when the row lacks any
		// grouping property.
		if (entryObject == null || entryColl == null || entryColl.isEmpty() || ArrayUtils.isEmpty(groupPrppertyName)
				|| !isHaveProperty(entryObject, groupPrppertyName)) {
			return isOver;
		}
		// 根据groupPrppertyName分组，类似distick，不过通用一些
		Map<String, List<DynamicObject>> sumGroupEntry = entryColl.stream()
				.filter(entry -> isHaveProperty(entry, groupPrppertyName))
				.collect(Collectors.groupingBy(entry -> fetchGroupKey(entry, groupPrppertyName)));

		List<DynamicObject> entryOfGroup = sumGroupEntry.getOrDefault(
				fetchGroupKey(entryObject, groupPrppertyName), new ArrayList<>());

		BigDecimal sumStdAmount = BigDecimal.ZERO;
		BigDecimal sumReimAmount = BigDecimal.ZERO;

		DynamicObject tripExp = entryObject.getDynamicObject("expenseitem");

		if (tripExp != null) {
			BigDecimal daycount = BigDecimal.valueOf(entryObject.getInt("daycount"));

			String attributeType = tripExp.getString("attribute");
			Long companyId = (stdPreCalContext == null || stdPreCalContext.getCompanyId() == null) ? getCompanyId() : stdPreCalContext.getCompanyId();
			if (StringUtils.equals(EXPENSE_ITEM_SUBSIDY, attributeType)) {
				// Subsidy items add the delay days returned by getTripDelayDay for this trip entry
				// and row to the day count.
				daycount = daycount.add(getTripDelayDay(cardIndex, rowIndex, companyId));
			}
			BigDecimal highSeasonDays = getTripHighDays(entryObject);
			if (!entryOfGroup.isEmpty()) {

				// Travelers are taken from the parent trip entry, not the detail row, and rows
				// with a null base-data reference are skipped.
				DynamicObjectCollection travelers = ((DynamicObject) entryObject.getParent()).getDynamicObjectCollection("travelers");
				List<Long> userIds = travelers.stream().filter((traveler) -> null != traveler.get("fbasedataid"))
						.map((traveler) -> traveler.getLong("fbasedataid_id")).collect(Collectors.toList());
				String mulTraStdCtrType = stdPreCalContext != null && stdPreCalContext.getMultiTravelerStdControlType() != null ? stdPreCalContext.getMultiTravelerStdControlType()
						: SystemParamterUtil.getMultiTravelerStdControlType(companyId);
				// 获取标准值
				TripStandardDetail tripStdDetail = getSumGroupStd(userIds, entryObject, mulTraStdCtrType, stdPreCalContext);
				if (tripStdDetail != null) {
					BigDecimal tripSTDAmount = tripStdDetail.getStandardamount();
					BigDecimal highSeasonTripSTDAmount = tripStdDetail.getHighSeasonStandardamount();
					String attribute = entryObject.getDynamicObject("expenseitem").getString("attribute");
					// For attribute "5" with control type "max", the looked-up per-person standard
					// is scaled by the number of travelers. For example, 200 with 2 travelers
					// becomes 400, and the high-season amount is scaled the same way.
					if ("5".equals(attribute) && "max".equals(mulTraStdCtrType)) {
						if (logger.isDebugEnabled()) {
							logger.debug("tripSTDAmount before multiply:" + tripSTDAmount + ";userIds.size():"
									+ (userIds == null ? null : userIds.size()) + ";highSeasonTripSTDAmount before multiply:"
									+ highSeasonTripSTDAmount);
						}
						tripSTDAmount = tripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
						highSeasonTripSTDAmount = highSeasonTripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
						if (logger.isDebugEnabled()) {
							logger.debug("tripSTDAmount after multiply:" + tripSTDAmount
									+ ";highSeasonTripSTDAmount after multiply:" + highSeasonTripSTDAmount);
						}
					}
					if (logger.isDebugEnabled()) {
						logger.debug(
								"sumStdAmount:" + sumStdAmount + ";tripSTDAmount:" + tripSTDAmount + ";daycount:"
										+ daycount + ";highSeasonDays:" + highSeasonDays
										+ ";highSeasonTripSTDAmount:" + highSeasonTripSTDAmount);
					}
					// 标准总金额 平时金额*（总天数-高峰期天数）+高峰期天数*高峰期金额
					sumStdAmount = sumStdAmount.add(tripSTDAmount.multiply(daycount.subtract(highSeasonDays)))
							.add(highSeasonTripSTDAmount.multiply(highSeasonDays));
					if (logger.isDebugEnabled()) {
						logger.debug("sumStdAmount after calculate:" + sumStdAmount);
					}
				}

				for (DynamicObject entry : entryOfGroup) {
					// Each group member's original-currency amount is added, so with a standard of
					// 700 a group totalling 750 is over standard.
					sumReimAmount = sumReimAmount.add(entry.getBigDecimal("orientryamount"));
				}
				if (logger.isDebugEnabled()) {
					logger.debug("sumReimAmount:" + sumReimAmount);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("sumReimAmount:" + sumReimAmount + ";sumStdAmount:" + sumStdAmount);
			}
			// 做超标判断
			if (sumReimAmount.compareTo(sumStdAmount) > 0) {
				isOver = true;
			}
		}

		return isOver;
	}

	@Override
	protected CheckEntryStdResult afterCheckEntryStdIsOver(boolean entryIsOver, int tripEntryIndex,
			int detailIndex) {
		CheckEntryStdResult result = super.afterCheckEntryStdIsOver(entryIsOver, tripEntryIndex, detailIndex);

		boolean isOver = result.isOver();
		if (!isOver) {
			DynamicObject tripEntry = (DynamicObject) getModel().getDataEntity(true)
					.getDynamicObjectCollection("tripentry").get(tripEntryIndex);
			DynamicObjectCollection detailColl = tripEntry.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < detailColl.size(); i++) {
				DynamicObject detailEntry = (DynamicObject) detailColl.get(i);
				if ("1".equals(detailEntry.getString("isover"))) {
					isOver = true;
					break;
				}
			}
			// 取反后，等于才不需要重新设值
			if (isOver ^ tripEntry.getBoolean("isoverstd")) {
				getModel().setValue("isoverstd", Boolean.valueOf(isOver), tripEntryIndex);
			}
			return result;
		}

		// When the superclass result is over, the flag is written unconditionally.
		getModel().setValue("isoverstd", Boolean.valueOf(isOver), tripEntryIndex);
		return result;
	}

	/**
	 * 获取分组key
	 * 
	 * @param entryObject
	 *            分录对象
	 * @param groupPrppertyName
	 *            分组字段列表
	 * @return 分组key
	 */
	private static String fetchGroupKey(DynamicObject entryObject, String... groupPrppertyName) {
		StringBuilder sb = new StringBuilder();

		if (groupPrppertyName != null && groupPrppertyName.length > 0) {
			for (int i = 0; i < groupPrppertyName.length; i++) {
				Object property = entryObject.get(groupPrppertyName[i]);
				if (property instanceof DynamicObject) {
					sb.append(((DynamicObject) property).getPkValue());
				} else if (property != null) {
					sb.append(property);
				}
			}
		}
		return sb.toString();

	}

	/**
	 * True only when every named property exists on the row's entity type; an empty or null name
	 * list gives false.
	 */
	private boolean isHaveProperty(DynamicObject entryObject, String... groupPrppertyName) {
		if (ArrayUtils.isEmpty(groupPrppertyName)) {
			return false;
		}
		boolean isHave = true;
		DataEntityPropertyCollection propertyCollection = entryObject.getDataEntityType().getProperties();
		for (int i = 0; i < groupPrppertyName.length; i++) {
			isHave = isHave && propertyCollection.containsKey(groupPrppertyName[i]);
		}

		return isHave;
	}

	/**
	 * 获取高峰期天数
	 * 
	 * @param entry
	 *            报销单分录
	 * @return 高峰期天数
	 */
	protected BigDecimal getTripHighDays(DynamicObject entry) {
		if (!isOpenHighSeasonStd()) {
			return BigDecimal.ZERO;
		}
		return entry.getBigDecimal("originhighseasondays");
	}

	/**
	 * 如果需要做相加判断，则要看该明细行有没有相同费用项目、币别，且标记为超标的，如果有，需要再次判断超标与否
	 * 
	 * @param isExpenseItem
	 *            是：费用项目
	 * @param expenseItemOrentryCurrency
	 *            费用项目/币别，取决于上面一个参数到底是什么
	 * @param parentEntryIndex
	 *            父分录所在行
	 * @param curEntryIndex
	 *            当前分录所在行
	 */
	protected boolean repairIFSumGroupStdIsNotOver(boolean isExpenseItem, DynamicObject expenseItemOrentryCurrency,
			int parentEntryIndex, int curEntryIndex) {
		boolean sumcheck = SystemParamterUtil.getTripStdNeedSumCheck(getCompanyId());
		boolean result = false;
		Long expense = null;
		Long entryCurrency = null;
		DynamicObject expenseItem = null;
        // When the expense item changed, the old item is paired with the row's current currency;
        // when the currency changed, the old currency is paired with the row's current item.
        if (isExpenseItem) {
            expense = (Long) ErCommonUtils.getPk(expenseItemOrentryCurrency);
            expenseItem = (DynamicObject) expenseItemOrentryCurrency;
            entryCurrency = (Long) ErCommonUtils.getPk(getModel().getValue("entrycurrency", curEntryIndex, parentEntryIndex));
        } else {
            Long currency = (Long) ErCommonUtils.getPk(expenseItemOrentryCurrency);
            entryCurrency = currency;
			expenseItem = (DynamicObject) getModel().getValue("expenseitem", curEntryIndex, parentEntryIndex);
            expense = (Long) ErCommonUtils.getPk(expenseItem);
        }
		// 如果不是差补、住补则不处理
		if (expense != null && entryCurrency != null && Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(expenseItem.getString("attribute"))) {
			DynamicObjectCollection tripEntryColl = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
			if (sumcheck && tripEntryColl.size() > parentEntryIndex) {
				DynamicObjectCollection detailColl = ((DynamicObject) tripEntryColl.get(parentEntryIndex)).getDynamicObjectCollection("entryentity");
				String[] keys = new String[] { "expenseitem", "entrycurrency" };
				Map<String, List<DynamicObject>> sumGroupEntry = detailColl.stream()
						.filter(entry -> isHaveProperty(entry, keys)).collect(Collectors.groupingBy(entry -> fetchGroupKey(entry, keys)));
				StringBuilder sb = new StringBuilder();
				// Builds the key in the same order and format as fetchGroupKey (item key then
				// currency key), so it finds the same group in the map built just above.
				sb.append(expense).append(entryCurrency);
				List<DynamicObject> entryOfGroup = sumGroupEntry.getOrDefault(sb.toString(), new ArrayList<>());
				if (entryOfGroup.size() > 0) {
					// The first member stands in for the group; passing a null context makes
					// checkSumGroupStdIsOver read its settings from system parameters.
					boolean isOver = checkSumGroupStdIsOver(entryOfGroup.get(0), detailColl, parentEntryIndex, curEntryIndex, null, keys);
					//汇总超标
					if (isOver) {
						// If the old group is still over its sum standard, the flags are left as
						// they are and false is returned.
						return result;
					}
					for (int i = 0; i < detailColl.size(); i++) {
						DynamicObject entry = (DynamicObject) detailColl.get(i);
						//有超标标识且费用项目和币别都对应上的才往下
						if ("1".equals(entry.getString("isover")) && expenseItem.equals(entry.getDynamicObject("expenseitem")) && entryCurrency.equals((Long) ErCommonUtils.getPk(entry.getDynamicObject("entrycurrency")))) {
							boolean check = super.checkAccdAllowanceEntryStdIsOver(entry, parentEntryIndex, i, null);
							if (!check) {
								getModel().setValue("isover", "0", i, parentEntryIndex);
								result = true;
							}
						}
					}
				}
			}
			return result;
		}
		return result;
	}

	@Override
	@SdkDeprecated
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String name = e.getEntryProp().getName();
		if (StringUtils.equals(name, "entryentity")) {
			ActionLocalCache.get().put("isDeleteEntryEntity", true);
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entityName = e.getEntryProp().getName();
		if ("entryentity".equals(entityName)) {
			ActionLocalCache.get().put("isDeleteEntryEntity", true);
			this.updateAllStd(false, true);
			this.setTripOver();
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 获取相加、求最大值的标准; <br>
	 * 目前标准的获取，只能通过上一步的 出差人；标准添加缓存，避免重复获取
	 * 
	 * @param userIds
	 *            出差人
	 * @param entryObject
	 *            报销明细
	 * @param mulTraStdCtrType
	 *            多出差人标准控制方式
	 * @return 标准
	 */
	private TripStandardDetail getSumGroupStd(List<Long> userIds, DynamicObject entryObject, String mulTraStdCtrType,
			StdPreCalContext stdPreCalContext) {

		StringBuilder userIdsBuilder = new StringBuilder();
		userIdsBuilder.append("userIds == null : ").append(userIds == null).append(";").append("userIds.size() : ")
				.append(userIds.size()).append(";");
		logger.debug(userIdsBuilder.toString());
		if (userIds == null || userIds.size() == 0) {
			return null;
		}

		// 币别
		DynamicObject entryCurrency = entryObject.getDynamicObject("entrycurrency");
		// 出差地点
		DynamicObject tripArea = entryObject.getDynamicObject("triparea");
		// 费用项目
		DynamicObject expenseItem = entryObject.getDynamicObject("expenseitem");
		// 明细行的出差地点为空，尝试获取分录填写的出差地点
		if (tripArea == null || ((Long) tripArea.getPkValue()) == 0) {
			// A missing trip area, or one with key 0, on the detail row falls back to the parent
			// trip entry's area.
			tripArea = ((DynamicObject) entryObject.getParent()).getDynamicObject("tripentryarea");
		}
		// 添加定位字段，看是哪边调用的

			if (TripStandardUtils.threadLocal.get() == null) {
				if (entryObject.getParent() != null 
						&& entryObject.getParent() instanceof DynamicObject
						&& ((DynamicObject)entryObject.getParent()).getParent() instanceof DynamicObject
						&& ((DynamicObject)((DynamicObject)entryObject.getParent()).getParent()).containsProperty("billno")) {
					TripStandardUtils.threadLocal.set("AbstractTripStdCtrlForCardStylePlugin-----" + ((DynamicObject)((DynamicObject)entryObject.getParent()).getParent()).get("billno"));
				} else {
					TripStandardUtils.threadLocal.set("AbstractTripStdCtrlForCardStylePlugin-----");
				}
			}

		// 判断是否需要校验标准 - 标准存在
		TripStandardDetail tripStdDetail = null;
		if (entryCurrency != null && tripArea != null) {
			Object currencyPk = entryCurrency.getPkValue();
			Object areaPk = tripArea.getPkValue();
			Object expenseItemPk = expenseItem != null ? expenseItem.getPkValue() : null;

			// 生成一个稳定且唯一的标准缓存Key
			// 注意：这里不包含原币金额这种变化性因素
			String cacheKey = "sumGroupStd_" +
				userIds.stream().sorted().map(String::valueOf).collect(Collectors.joining(",")) + "_" +
				currencyPk + "_" +
				areaPk + "_" +
				expenseItemPk + "_" +
				mulTraStdCtrType;

			String cacheHitKey = cacheKey + "_hit";
			// A separate hit marker records that a lookup was made, so a lookup that found nothing
			// is not repeated and the cached standard can be null.
			if (!ThreadCache.exists(cacheHitKey)) {
				// 缓存中找不到，重新获取标准列表，取第一个
				String parame = (String) TripStandardUtils.threadLocal.get();
				AbstractFormPlugin formPluginDe = this;
				// When the thread tag contains "AbstractTripStdCtrlPlugin-submit", no form plugin
				// is passed to the page-cache lookup.
				if (parame != null && parame.contains("AbstractTripStdCtrlPlugin-submit")) {
					formPluginDe = null;
				}

				List<TripStandardDetail> tripStdDetailList = TripStandardUtils.getAccmodationStdFromPageCache(userIds,
						formPluginDe, mulTraStdCtrType, currencyPk, areaPk, expenseItem, getExtMap(entryObject, -1, -1), stdPreCalContext);

				tripStdDetail = tripStdDetailList != null && !tripStdDetailList.isEmpty() ? tripStdDetailList.get(0) : null;
				// 不管有无，都缓存，防止重复请求
				ThreadCache.put(cacheHitKey, Boolean.TRUE);
				if (tripStdDetail != null) {
					ThreadCache.put(cacheKey, tripStdDetail);
				}
			} else {
				// 标准缓存命中
				tripStdDetail = (TripStandardDetail) ThreadCache.get(cacheKey);
				if (logger.isDebugEnabled()) {
					logger.debug("getSumGroupStd ThreadCache hit, cacheKey=" + cacheKey);
				}
			}
		}
		// 打印标准明细
		printStdDetail(tripStdDetail);
		return tripStdDetail;
		
	}

	/**
	 * Writes the looked-up standard's currency, type, area, amounts and descriptions to the debug
	 * log, or logs null when no standard was found.
	 */
	protected void printStdDetail(TripStandardDetail tripStdDetail) {
		if (tripStdDetail == null) {
			logger.debug("tripStdDetail:" + tripStdDetail);
		} else {
			StringBuilder stdDetailBuilder = new StringBuilder("tripStdDetail ^^^^^ ");
			stdDetailBuilder.append("tripStdDetail.getCurrency():").append(tripStdDetail.getCurrency()).append(";")
					.append("tripStdDetail.getTripstandardtype():").append(tripStdDetail.getTripstandardtype())
					.append(";").append("tripStdDetail.getTripArea():").append(tripStdDetail.getTripArea()).append(";")
					.append("tripStdDetail.getUserOutStdCtrl():").append(tripStdDetail.getUserOutStdCtrl())
					.append(";").append("tripStdDetail.getStandardamount():")
					.append(tripStdDetail.getStandardamount()).append(";")
					.append("tripStdDetail.getHighSeasonStandardamount():")
					.append(tripStdDetail.getHighSeasonStandardamount()).append(";")
					.append("tripStdDetail.getStdAndHighSeasonDetailDes():")
					.append(tripStdDetail.getStdAndHighSeasonDetailDes()).append(";")
					.append("tripStdDetail.getStdDetailDes():").append(tripStdDetail.getStdDetailDes()).append(";");
			logger.debug(stdDetailBuilder.toString());
		}
	}

	/**
	 * Sets each trip entry's "isoverstd" to true when any of its detail rows reports "isover" as
	 * true, and to false otherwise, including when the entry has no detail collection.
	 */
	protected void setTripOver() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dataEntity.get("tripentry");
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			DynamicObjectCollection entrys = (DynamicObjectCollection) ((DynamicObject) dynamicObjectCollection.get(i)).getDynamicObjectCollection("entryentity");
			if (entrys == null || !entrys.stream().anyMatch(m -> ((DynamicObject) m).getBoolean("isover"))) {
				getModel().setValue("isoverstd", Boolean.valueOf(false), i);
			} else {
				getModel().setValue("isoverstd", Boolean.valueOf(true), i);
			}
		}
	}

}
