/*
 * Selection-form plugin that lists fee standards for the parent bill's company and business item
 * and returns the chosen rows to the parent. setListFilter reads company and bizitem from the
 * parent view and filters billlistap by the ids FeeStandardHelper.queryFeeStandard returns.
 * Clicking fillbill checks the selection against the parent's head dimensions in three ways.
 * Standards that conflict with each other are rejected. A clash with the bill asks for
 * confirmation under callback id "cover". Otherwise the rows go straight back. confirmCallBack
 * finishes the cover path the same way after a Yes.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

/**
 * 
 * 费用标准选择
 *
 */
public class FeeStandardSelect extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e){
        this.setListFilter();
        this.addClickListeners("fillbill");
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("fillbill".equals(key)) {
            IFormView view = this.getView();
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Stops with a message when nothing is selected, so at least one id reaches the load
            // below.
            if (selectedRows.isEmpty()) {
                view.showMessage(ResManager.loadKDString("请至少选择一条费用标准。", "FeeStandardSelect_please_sel", "fi-er-formplugin"));
                return;
            }
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            // Without a parent view, every check is skipped and the selection is returned
            // directly.
            if (parentView != null) {
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(selectedRows.getPrimaryKeyValues(),"er_standard");
                List<String> headPropDimensions = FeeStandardHelper.getHeadPropDimensions(parentView);
                
                // The cross-standard check runs only for two or more rows, and only when the
                // parent has head properties.
                if (selectedRows.size() > 1 && FeeStandardHelper.existHeadProp(parentView.getModel()) && dimensionConflict(loadFromCache, headPropDimensions)) {
                    view.showMessage(ResManager.loadKDString("所选费用标准的业务信息不完全相同，请重新选择。", "FeeStandardSelect_please_resel", "fi-er-formplugin"));
                    return;
                }
                
                // Reached for a single row, or for several rows that agree on every head
                // dimension.
                if (needConfirm(loadFromCache, headPropDimensions, parentView)) {
                    view.showConfirm(ResManager.loadKDString("所选费用标准的业务信息与单据现有业务信息冲突，是否覆盖？", "FeeStandardSelect_confirm_cover", "fi-er-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cover", this));
                    return;
                }
            }

            // Returns the selected list rows themselves, not the loaded standard objects.
            view.returnDataToParent(selectedRows);
            view.close();
        }
    }

    private boolean needConfirm(Map<Object, DynamicObject> loadFromCache, List<String> headPropDimensions, IFormView parentView) {
        // Only the first loaded standard is compared with the bill.
        DynamicObject feeStand = loadFromCache.values().iterator().next();
        // A dimension that is null on the bill never triggers confirmation. For example, bill city
        // X against standard city Y returns true, while a null bill city passes that dimension.
        for (String dimension : headPropDimensions) {
            Object value = parentView.getModel().getValue(dimension);
            if (value != null && !FeeStandardHelper.equals(feeStand.get(dimension), value)) {
                return true;
            }
        }
        // When every non-null dimension matches, no confirmation is asked.
        return false;
    }
    
    private boolean dimensionConflict(Map<Object, DynamicObject> loadFromCache, List<String> headPropDimensions) {
        Map<String, Object> dimensionMap = Maps.newHashMapWithExpectedSize(loadFromCache.size());
        for (DynamicObject feeStand : loadFromCache.values()) {
            for (String dimension : headPropDimensions) {
                Object value = feeStand.get(dimension);
                // The first standard's value for each dimension becomes the reference that later
                // standards are compared with. HashMap.putIfAbsent replaces a null mapping, so a
                // null on the first standard is replaced by the next value. For example, the
                // sequence null, X, Y conflicts only at Y.
                dimensionMap.putIfAbsent(dimension, value);
                if (!FeeStandardHelper.equals(dimensionMap.get(dimension), value)) {
                    return true;
                }            
            }
        }
        return false;
     
    }

    @SuppressWarnings("deprecation")
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the cover callback with a Yes result returns the rows. Any other answer leaves the
        // selector open with its selection intact.
        if ("cover".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billList = (BillList) this.getControl("billlistap");
            IFormView view = this.getView();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            view.returnDataToParent(selectedRows);
            view.close();
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        this.setListFilter();
    }

    private void setListFilter() {
        IFormView view = this.getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        // Without a parent view, no listener is added and this plugin does not limit the list.
        if (parentView != null) {
            // company and bizitem are read once, when the listener is attached, and the listener
            // keeps them. The query itself runs again each time filters are requested.
            DynamicObject company = (DynamicObject)parentView.getModel().getValue("company");
            DynamicObject bizitem = (DynamicObject)parentView.getModel().getValue("bizitem");
            BillList billList = (BillList)this.getControl("billlistap");
            billList.addSetFilterListener(new SetFilterListener() {
                @Override
                public void setFilter(SetFilterEvent setFilterEvent) {
                    Collection<DynamicObject> myFeeStandard = FeeStandardHelper.queryFeeStandard(company, bizitem);
                    if(!myFeeStandard.isEmpty()){
                        setFilterEvent.getQFilters().add(new QFilter("id","in",myFeeStandard.stream().map(v->v.get("id")).collect(Collectors.toList())));
                    }else{
                        // When no standard matches, "id is null" leaves the list empty rather than
                        // unfiltered.
                        setFilterEvent.getQFilters().add(QFilter.of("id is null"));
                    }
                }
            });
        }
    }
}
