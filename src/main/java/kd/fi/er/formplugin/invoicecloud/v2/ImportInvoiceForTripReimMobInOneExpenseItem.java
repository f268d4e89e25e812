/*
 * Mobile invoice import for one trip or expense item, shown as a child form below a bill form,
 * which itself sits below the bill head form. It supplies the base class with daily-reimbursement,
 * trip-item and incremental services, and takes the company, cost company and display model from
 * the parent or head view. The item's invoice number appears in "invoicenolabel"; clicking it
 * lists serial numbers taken from the bill's invoice rows linked to this item plus those cached
 * under "invoiceentry" and the item id. After a mobile import closes, the returned JSON is logged,
 * parsed and applied to the head model, and then its attachments are saved.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImplForMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpForTripMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>报销单专用，且为独立分录模式时使用。</p>
 **/
public class ImportInvoiceForTripReimMobInOneExpenseItem extends AbstractImportInvoiceForReimMobByItemEntry {
	private static final Log log=LogFactory.getLog(ImportInvoiceForTripReimMobInOneExpenseItem.class);

	@Override
	public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext,getModel());
	}

	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		IInvoiceService createExpenseOrTripItemService=new CreateTripItemEntryServiceImplForMob(invoiceContext,getModel());
		return createExpenseOrTripItemService;
	}

	@Override
	public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
		return new CreateInvoiceEntryServiceImpForTripMob(invoiceContext,getOrSetSelectedExpenseEntryId(),this);
	}

	/**
	 * 获取增量服务实现类
	 */
	@Override
	public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Integer expenseItemIndex = (Integer) customParams.get("index");
		if (expenseItemIndex == null) {
			expenseItemIndex = -1;
		}
		Integer parentIndex = (Integer) customParams.get("parentIndex");
		if (parentIndex == null) {
			parentIndex = -1;
		}
		IncrementalServiceI  incrementServiceImpl= new IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(invoiceContext,expenseItemIndex,parentIndex);
		return incrementServiceImpl;
	}

	@Override
	protected String getCloseCallBackKey() {
		return null;
	}

	@Override
	public boolean isPc() {
		return false;
	}

	@Override
	protected void loadAfterProcessUpdateView() {
		super.loadAfterProcessUpdateView();
		refreshInvoicNoLbl(getView());
	}

	/**
	 * Leaves the label as it is when the entry has no invoice number or the form has no such
	 * control.
	 */
	protected void refreshInvoicNoLbl(IFormView view) {
		Object invoiceno = view.getModel().getValue("invoiceno_entry");
		if (invoiceno != null && view.getControl("invoicenolabel") != null) {
			((Label) view.getControl("invoicenolabel")).setText(invoiceno.toString());
		}
	}

	/**
	 * <br> desc : 获取当前费用明细已关联发票的流水号
	 * <br> param view
	 */
	protected List<String> getSerialNos(IFormView view) {
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		// The item id is unboxed here, so the enpenseid field must be set before this runs.
		long itemId = getOrSetSelectedExpenseEntryId();
		boolean autoInvoice = false;
		if (dataEntity.containsProperty("automapinvoice")) {
			autoInvoice = dataEntity.getBoolean("automapinvoice");
		}
		Map<Long, Set<Long>> itemInvoiceMap;
		if (autoInvoice) {
			itemInvoiceMap = InvoiceUtils.autoMapInvoiceMappingInfo(dataEntity);
		} else {
			itemInvoiceMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(dataEntity);
		}
		Set<Long> invoiceIds = new HashSet<>(16);
		Set autoInvoices = itemInvoiceMap.get(itemId);
		if (autoInvoices != null) {
			invoiceIds.addAll(autoInvoices);
		}

		if (invoiceIds == null || invoiceIds.isEmpty()) {
			return Collections.emptyList();
		}
		DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

		List<String> serialNosFromPage = (List<String>) invoiceEntryDOs.stream()
				// 筛选当前费用明细关联的发票
				.filter(invoiceEntryDO -> invoiceIds.contains(ErCommonUtils.getPk(invoiceEntryDO)))
				.map(invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toList());
		return serialNosFromPage;
	}

	/**
	 * Collects every serial number on the bill, whatever item it belongs to; the set merges
	 * repeats.
	 */
	private Set<String> getBillInvoiceSerialNos(IFormView view) {
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

		Set<String> serialNosFromPage = (Set<String>) invoiceEntryDOs.stream()
				.map(invoiceEntryDO -> invoiceEntryDO.getString("serialno"))
				.collect(Collectors.toSet());
		return serialNosFromPage;
	}

	/**
	 * <br> desc : 获取缓存中的SerialNos
	 *
	 * @return {@link List<String>}
	 */
	protected List<String> getSerialNosToCache() {
		List<String> serialNosFromPage = new ArrayList<>();
		Long expenseId = getOrSetSelectedExpenseEntryId();
		IPageCache pageCache = getPageCache();
		String invoiceEntry = pageCache.get("invoiceentry" + expenseId);
		if (StringUtils.isNotBlank(invoiceEntry)) {
			List<InvoiceEntryBO> invoiceEntryBOs = JSONArray.parseArray(invoiceEntry, InvoiceEntryBO.class);
			serialNosFromPage.addAll(invoiceEntryBOs.stream().map(item -> item.getSerialNo()).collect(Collectors.toList()));
		}
		return serialNosFromPage;
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("invoicenolabel");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Control) {
			Control ctl = (Control) source;
			String key = ctl.getKey();
			if (StringUtils.equals(key, "invoicenolabel")) {
				showInvoices();
			}
		}
	}

	/**
	 * <br> desc : 显示发票列表
	 */
	private void showInvoices() {
		List<String> serialNosFromPage = new ArrayList<>();
		IFormView pView = getView().getParentView();
		IDataModel showInvoiceModel = getModel();
		if (pView != null) {
			serialNosFromPage.addAll(getSerialNos(pView));
			// 设置单据页面的model
			showInvoiceModel = pView.getModel();
			IFormView headView = pView.getParentView();
			if (headView != null) {
				showInvoiceModel = headView.getModel();
			}
		}
		// Cached serials are appended after the bill's, so a serial found in both places appears
		// twice in the list.
		serialNosFromPage.addAll(getSerialNosToCache());
		log.info("点击发票超链接，serialno: " + serialNosFromPage);
		// The config lookup uses the cost company from the head view, which is null when this form
		// has no grandparent.
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig
				.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
		ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(this,
				config,
				serialNosFromPage, showInvoiceModel);
	}

	/**
	 * 导入发票移动端回调事件处理
	 *
	 * @param event 回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();

		if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
			// 获取数据处理
			Object returnData = event.getReturnData();
			if (returnData instanceof JSONObject) {
				JSONObject importInvoiceReturnData = (JSONObject) returnData;
				InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
						ResManager
								.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin"),
						String.format(ResManager
										.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin"),
								importInvoiceReturnData.toJSONString()));
				SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),
						SimpleXhInvoiceVO.class);
				// The returned invoices go to the head view's model, two levels up. When
				// handleXhInvoice reports failure, the method returns at once, skipping both the
				// attachment save and the delete-attachment handling below.
				if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
					if (!handleXhInvoice(this, simpleXhInvoiceVO,
							getView().getParentView().getParentView().getModel())) {
						return;
					}
				}
				InvoicePluginUtils.saveAttachment(this, getView(), simpleXhInvoiceVO.getAttachData());
			} else {
				// 测试用代码
				if (ErStdConfig.isDev()
						&& ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
					InvoicePluginUtils.mobTest(this, returnData);
				}
			}
		}
		// Runs for every callback action, not only mobile import.
		InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
	}

	@Override
	public DynamicObject getCostCompanyDO() {
		DynamicObject costCompanyDO = null;
		IFormView view = getView();
		if (view != null) {
			IFormView pView = view.getParentView();
			if (pView != null) {
				IFormView billHeadView = pView.getParentView();
				if (billHeadView != null) {
					costCompanyDO = (DynamicObject) billHeadView.getModel().getValue(getCostCompanyKey());
				}
			}
		}
		return costCompanyDO;
	}

	@Override
	protected Long getOrSetSelectedExpenseEntryId() {
		// The id is read from this form's own enpenseid field and nothing is written back.
		Long enpenseid = (Long) getModel().getValue("enpenseid");
		return enpenseid;
	}

	@Override
	protected DynamicObject getCompany(DynamicObject dataEntity) {
		IFormView view = getView();
		IFormView pView = view.getParentView();
		if (pView != null) {
			IFormView headView = pView.getParentView();
			if (headView != null) {
				IDataModel model = headView.getModel();
				if (model.getDataEntityType().getProperty("company") != null) {
					return (DynamicObject) model.getValue("company");
				}
			}
		}
		return dataEntity.getDynamicObject("company");
	}

    @Override
    public void afterBindData(EventObject e) {
        // Fills the label the same way as refreshInvoicNoLbl, but from this form's own model, then
        // registers the check callback.
        Object invoiceno = getModel().getValue("invoiceno_entry");
        if (invoiceno != null && getControl("invoicenolabel") != null) {
            ((Label) getControl("invoicenolabel")).setText(invoiceno.toString());
        }
        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		updateInvoiceCloudEnable();
	}

    @Override
    public Set<String> getCurrentPageInvoiceSerialNos() {
		IFormView pView = getExtView();
		Set<String> serialNosFromPage = Sets.newHashSet();
		if (pView != null) {
			serialNosFromPage.addAll(getBillInvoiceSerialNos(pView));
		}
		serialNosFromPage.addAll(getSerialNosToCache());
        return serialNosFromPage;
    }

    @Override
    public IFormView getExtView() {
        return getView().getParentView();
    }

	@Override
	protected boolean isUseExpenseDate() {
		return false;
	}

	@Override
	protected DynamicObject getSelectedItem() {
		// The form's whole data entity stands for the selected item, and getCurrentIndex returns
		// -1 because no entry row is involved.
		return getModel().getDataEntity(true);
	}

	@Override
	protected int getCurrentIndex() {
		return -1;
	}
}
