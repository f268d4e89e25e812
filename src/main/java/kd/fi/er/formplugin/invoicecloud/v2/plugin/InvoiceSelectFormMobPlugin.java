/*
 * Lets the user pick invoices on a mobile form from a list copied out of an ancestor invoice view,
 * and returns the picks to the caller. On new data it copies the ancestor's invoice rows, sorted
 * by the caller's "orderbyfields" and optionally without rows flagged ismapexpense, then copies
 * matching head fields and preselects rows by primary key. After binding it shows or hides the
 * filter and no-data panels, repeats the preselection and renames the confirm label. Changing
 * containselected rebuilds the rows only. btnok returns id, number and type-id sets of the
 * selected rows and closes the view.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.common.builder.SortBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 选择发票
 */
public class InvoiceSelectFormMobPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		// When the parameter is absent the value defaults to true, so every ancestor row is
		// listed, including ones flagged ismapexpense.
		boolean containSelected = (boolean) customParams.getOrDefault("containselected", true);
		this.loadInvoiceEntry(containSelected);
		this.loadHead();
		this.selectInvoiceEntry();
	}

	@Override
	public void afterBindData(EventObject e) {
		this.showFilter();
		// The preselection runs again here after the data is bound, as well as in
		// afterCreateNewData.
		this.selectInvoiceEntry();
		this.showNoDataPanel();
		this.showControlName();
	}

	/**
	 * 是否展示发票列表的筛选条件区域
	 */
	private void showFilter() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		boolean showFilter = (boolean) customParams.getOrDefault("showFilter", false);
		// The filter area stays hidden unless the caller passes showFilter as true.
		this.getView().setVisible(showFilter, "filterpanelap");
	}

	/**
	 * 展示无数据面板
	 */
	private void showNoDataPanel() {
		IDataModel model = this.getModel();
		DynamicObjectCollection invoiceEntry = (DynamicObjectCollection) model.getEntryEntity("invoiceentry");
		// Shown only when no rows were copied, for example when containselected is false and every
		// ancestor row is flagged ismapexpense.
		this.getView().setVisible(CollectionUtils.isEmpty(invoiceEntry), "nodatapanel");
	}

	/**
	 * 传入ID值，选中需要的行。
	 */
	private void selectInvoiceEntry() {
		JSONArray selectedInvoiceIdArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("selectedInvoiceIds");
		// With no "selectedInvoiceIds" parameter, no rows are preselected.
		if (selectedInvoiceIdArray == null) return;
		Set<Long> selectedInvoiceIds = new HashSet<>(selectedInvoiceIdArray.toJavaList(Long.class));
		if (CollectionUtils.isEmpty(selectedInvoiceIds)) {
			return;
		}

		CardEntry invoiceControl = (CardEntry) this.getView().getControl("invoiceentry");
		DynamicObjectCollection invoiceEntry = this.getModel().getEntryEntity("invoiceentry");
		List<Integer> selectIndexList = new ArrayList<>(selectedInvoiceIds.size());
		for (int i = 0; i < invoiceEntry.size(); i++) {
			DynamicObject invoiceObj = invoiceEntry.get(i);
			// Rows are matched by primary key; ids with no matching row are simply ignored.
			if (selectedInvoiceIds.contains(invoiceObj.getPkValue())) {
				selectIndexList.add(i);
			}
		}
		if (CollectionUtils.isNotEmpty(selectIndexList)) {
			int[] array = selectIndexList.stream().mapToInt(Integer::intValue).toArray();
			// For example, ids matching rows 2 and 5 give [2, 5], and the second argument passes
			// the first index, 2.
			invoiceControl.selectRows(array, array[0]);

		}
	}

	private void loadHead() {

		String formId = this.getView().getParentViewNoPlugin().getFormShowParameter().getFormId();
		IFormView invoiceView;
		// The ancestor that holds the invoices sits two levels up when the parent form is
		// er_diy_gridtrireimburse and three levels up otherwise; loadInvoiceEntry repeats this
		// lookup.
		boolean contains = "er_diy_gridtrireimburse".equals(formId);
		if (contains) {
			invoiceView = this.getView().getParentView().getParentView();
		} else {
			invoiceView = this.getView().getParentView().getParentView().getParentView();
		}

		IDataModel model = invoiceView.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		DataEntityPropertyCollection props = (DataEntityPropertyCollection) dataEntity.getDataEntityType().getProperties();

		//clone head
		IDataModel curModel = this.getModel();
		DynamicObject curDataEntity = curModel.getDataEntity();
		DataEntityPropertyCollection curProps = (DataEntityPropertyCollection) curDataEntity.getDataEntityType().getProperties();

		for (IDataEntityProperty curProp : curProps) {
			// Entry properties are skipped so only head fields are copied; the invoice rows are
			// filled by loadInvoiceEntry.
			if (props.containsKey(curProp.getName()) && !(curProp instanceof EntryProp)) {
				IDataEntityProperty prop = props.get(curProp.getName());
				// setFieldValue copies the value, except that id takes the source's primary key
				// and seq is never written.
				this.setFieldValue(prop.getName(), curDataEntity, dataEntity);
			}
		}
	}

	/**
	 * @param containSelected 包含已选发票的标识
	 */
	private void loadInvoiceEntry(boolean containSelected) {
		String formId = this.getView().getParentViewNoPlugin().getFormShowParameter().getFormId();
		IFormView invoiceView;
		boolean contains = "er_diy_gridtrireimburse".equals(formId);
		if (contains) {
			invoiceView = this.getView().getParentView().getParentView();
		} else {
			invoiceView = this.getView().getParentView().getParentView().getParentView();
		}

		IDataModel model = invoiceView.getModel();
		DynamicObjectCollection invoiceEntry = (DynamicObjectCollection) model.getEntryEntity("invoiceentry");
		DataEntityPropertyCollection invoiceProps = invoiceEntry.getDynamicObjectType().getProperties();

		//clone entry
		IDataModel curModel = this.getModel();
		DynamicObjectCollection curInvoiceEntry = curModel.getEntryEntity("invoiceentry");
		// Clearing first keeps a reload from propertyChanged from appending duplicates of the
		// existing rows.
		curInvoiceEntry.clear();
		DataEntityPropertyCollection curInvoiceProps = curInvoiceEntry.getDynamicObjectType().getProperties();

		// 按前端传入的排序字段对发票排序
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		JSONArray orderByFields = (JSONArray) customParams.getOrDefault("orderbyfields", new JSONArray());
		List<Map> orderByFieldList = orderByFields.toJavaList(Map.class);

		// Each map must carry an int "fieldSeq"; the fields are applied in ascending order of it,
		// so the lowest seq is the first sort key.
		orderByFieldList.sort(Comparator.comparingInt(o -> (int) o.get("fieldSeq")));

		SortBuilder<DynamicObject> sortBuilder = new SortBuilder<>();
		if (!orderByFieldList.isEmpty()) {
			for (Map orderByFieldMap : orderByFieldList) {
				String orderByField = String.valueOf(orderByFieldMap.get("fieldName"));
				String type = String.valueOf(orderByFieldMap.get("fieldType"));
				// Only the String, Date and BigDecimal field types add a sort key; any other type
				// is ignored.
				if ("String".equals(type)) {
					sortBuilder.by(invoice -> invoice.getString(orderByField), true, true);
				} else if ("Date".equals(type)) {
					sortBuilder.by(invoice -> invoice.getDate(orderByField), true, true);
				} else if ("BigDecimal".equals(type)) {
					sortBuilder.by(invoice -> invoice.getBigDecimal(orderByField), true, true);
				}
			}
		}

		// Sorting a copy leaves the ancestor's own entry collection in its original order.
		List<DynamicObject> collect = new ArrayList<>(invoiceEntry);
		sortBuilder.sort(collect);

		for (DynamicObject invoiceEntity : collect) {
			// With containSelected false, rows flagged ismapexpense are left out of the list.
			if (!containSelected && invoiceEntity.getBoolean("ismapexpense")) continue;
			DynamicObject newInvoiceEntity = curInvoiceEntry.addNew();
			// Only properties present in both row types are copied.
			for (IDataEntityProperty invoiceProp : curInvoiceProps) {
				String name = invoiceProp.getName();
				if (!invoiceProps.containsKey(name)) {
					continue;
				}
				this.setFieldValue(name, newInvoiceEntity, invoiceEntity);
			}
		}
		// The entry cache and the view are refreshed so the card entry displays the rebuilt rows.
		curModel.updateEntryCache(curInvoiceEntry);
		this.getView().updateView();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if ("btnok".equals(source.getKey())) {
			IFormView view = this.getView();
			IDataModel model = this.getModel();
			EntryGrid control = (EntryGrid) view.getControl("invoiceentry");
			// The indexes refer to rows in this form's list, whose order may differ from the
			// ancestor's after sorting.
			int[] selectRows = control.getSelectRows();
			// Sets remove duplicates, so two selected invoices of the same type return a single
			// type id.
			Set<Long> selectedInvoiceIds = new HashSet<>(selectRows.length);
			Set<String> selectedInvoiceNos = new HashSet<>(selectRows.length);
			Set<Long> selectedInvoiceType = new HashSet<>(selectRows.length);
			if (selectRows.length != 0) {
				DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
				for (int selectRow : selectRows) {
					DynamicObject invoiceObject = invoiceEntry.get(selectRow);
					long id = invoiceObject.getLong("id");
					String invoiceNo = invoiceObject.getString("invoiceno");
					// The type id is read from "invoicetypeid" when the row has that property,
					// otherwise from "invoicetype".
					Long invoiceTypeId = invoiceObject.containsProperty("invoicetypeid") ? (Long) invoiceObject.getDynamicObject("invoicetypeid").getPkValue() : (Long) invoiceObject.getDynamicObject("invoicetype").getPkValue();
					selectedInvoiceIds.add(id);
					selectedInvoiceNos.add(invoiceNo);
					selectedInvoiceType.add(invoiceTypeId);
				}
			}

			Map<String, Object> returnMap = new HashMap<>();
			returnMap.put("selectedInvoiceIds", selectedInvoiceIds);
			returnMap.put("selectedInvoiceNos", selectedInvoiceNos);
			returnMap.put("selectedInvoiceType", selectedInvoiceType);
			// With no rows selected, the three returned sets are empty rather than missing.
			view.returnDataToParent(returnMap);
			view.close();
		}
	}

	/**
	 * Copies one property from sourceEntity to newEntity, except that id takes the source's
	 * primary key and seq is skipped.
	 */
	private void setFieldValue(String propName, DynamicObject newEntity, DynamicObject sourceEntity) {
		if ("id".equals(propName)) {
			// id属性，取源实体的主键值
			newEntity.set(propName, sourceEntity.getPkValue());
		} else if ("seq".equals(propName)) {
			// seq属性（序号），无需拷贝值
			return;
		} else {
			// 其余属性直接拷贝
			newEntity.set(propName, sourceEntity.get(propName));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change's new value is read and cast to boolean for the containselected
		// toggle.
		Object newValue = changeSet[0].getNewValue();
		if ("containselected".equals(name)) {
			// Only the rows are rebuilt here; head fields and the preselection are not applied
			// again.
			this.loadInvoiceEntry((boolean) newValue);
		}
	}

	/*
		获取给控件设置名称
	 */
	private void showControlName() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		String confirmName = (String) customParams.getOrDefault("confirmName", "");
		// The label text is replaced only when the caller passes a non-empty confirmName.
		if (StringUtils.isNotEmpty(confirmName)) {
			Label control = this.getControl("oklabel");
			control.setText(confirmName);
		}
	}

}
