/*
 * Drives a mobile list of payee accounts from which the caller picks rows and gets their primary
 * keys back. Before binding, the list is limited to enabled accounts linked to the current user,
 * and also to the applier passed in when that is someone else. For each page, payer department and
 * company names are gathered into payerDeptMap before packaging and then written into the
 * payerdept and payercompany cells. The buttons either open the current record read-only or return
 * the selection and close.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 内部交易账户选择
 */
public class TripReimInterSelectAccountInfoMobPlugin extends AbstractMobListPlugin implements SetFilterListener {

	private static final Log logger = LogFactory.getLog(TripReimInterSelectAccountInfoMobPlugin.class);

	/**
	 * Maps payer primary key to (department name, company name). beforePackageDataListener fills
	 * it and packageData reads it, so it must be filled before a page's cells are formatted.
	 */
	private Map<Long, Pair<String, String>> payerDeptMap = new HashMap<>();

	@Override
	public void initialize() {
		super.initialize();
		BillList list = (BillList) this.getControl("billlistap");
		// Registers both page hooks on the list so the department lookup for a page runs before
		// its cells are formatted.
		list.addBeforePackageDataListener(this::beforePackageDataListener);
		list.addPackageDataListener(this::packageData);
		list.addSetFilterListener(this);
	}

	public void beforePackageDataListener(BeforePackageDataEvent args) {
		DynamicObjectCollection rows = args.getPageData();
		// Skips the lookup when the page has no rows collection.
		if (rows != null) {
			PayeeServiceHelper.getPayerDeptMap(rows, payerDeptMap);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"detailinfo", "confirm"});
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Button source = (Button) e.getSource();
		String clickName = source.getKey();
		BillList billList = (BillList) this.getControl("billlistap");
		switch(clickName) {
			case "detailinfo":
				// detailinfo shows only the current row, in view mode as a floating form; with no
				// current row nothing opens.
				ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
				if (selectedRow != null) {
					BaseShowParameter parameter = new BaseShowParameter();
					parameter.setPkId(selectedRow.getPrimaryKeyValue());
					parameter.setFormId("er_payeer_mob");
					parameter.setStatus(OperationStatus.VIEW);
					parameter.getOpenStyle().setShowType(ShowType.Floating);
					this.getView().showForm(parameter);
				}
				break;
			case "confirm":
				// Collects the key of every selected row. selectedIds is added only when at least
				// one row is chosen, so the caller gets an empty map otherwise and can tell a pick
				// from none.
				List<Object> selectIds = (List)billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
				Map<String, Object> returnParam = new HashMap(16);
				if (selectIds.size() > 0) {
					returnParam.put("selectedIds", selectIds);
				}

				this.getView().returnDataToParent(returnParam);
				this.getView().close();
				break;
			default:
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The filter applies only when the list is opened as a mobile form. Each user id is
		// matched as creator, payer or userid base data; for example, current user 100 with
		// applier 200 gives six OR'd conditions, while applier 100 or no applier gives three. The
		// applier id is compared through its string form, so any numeric type passed in works.
		if (formShowParameter instanceof MobileFormShowParameter) {
			Long userId = CommonServiceHelper.getCurrentUserID();
			BillList list = (BillList) this.getControl("billlistap");
			QFilter qFilter =  new QFilter("creator", "=", userId);
			qFilter = qFilter.or("payer", "=", userId);
			qFilter = qFilter.or("userid.FBASEDATAID", "=", userId);
			Object applierId = formShowParameter.getCustomParam("applierId");
			// 申请人不是当前用户时，同时显示申请人的账户
			if(applierId!=null && userId.compareTo(Long.valueOf(applierId.toString()))!=0){
				qFilter = qFilter.or("creator", "=", applierId);
				qFilter = qFilter.or("payer", "=", applierId);
				qFilter = qFilter.or("userid.FBASEDATAID", "=", applierId);
			}
			// On top of the ownership conditions, enable must equal "1".
			qFilter = qFilter.and("enable", "=", "1");
			list.setFilter(qFilter);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Only delegates; the list filter itself is set in beforeBindData.
		super.setFilter(e);
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		try {
			// Only list columns are formatted, and rows whose payer has no map entry keep the
			// default cell text. Any exception is logged at info level and the cell is left as
			// packaged.
			if (e.getSource() instanceof ColumnDesc) {
				ColumnDesc columnDesc = (ColumnDesc)e.getSource();
				if ("payerdept".equals(columnDesc.getFieldKey())) {
					DynamicObject payer = e.getRowData().getDynamicObject("payer");
					Pair<String, String> pair = (Pair)this.payerDeptMap.get(ErCommonUtils.getPk(payer));
					if (pair != null) {
						e.setFormatValue((String)pair.getKey());
					}
				}

				if ("payercompany".equals(columnDesc.getFieldKey())) {
					DynamicObject payer = e.getRowData().getDynamicObject("payer");
					Pair<String, String> pair = (Pair)this.payerDeptMap.get(ErCommonUtils.getPk(payer));
					if (pair != null) {
						e.setFormatValue((String)pair.getValue());
					}
				}
			}
		} catch (Exception e1) {
			logger.info("TripReimInterSelectAccountInfoMobPlugin.packageData error", e1);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object singleSelect = parameter.getCustomParam("singleSelect");
		// Any non-null singleSelect, even false, turns multi-select off on the list control, since
		// only its presence is checked.
		if (singleSelect != null) {
			Map<String, Object> ismul = new HashMap();
			ismul.put("ismul", false);
			this.getView().updateControlMetadata("billlistap", ismul);
		}
	}

}
