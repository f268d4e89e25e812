/*
 * List-form plugin that limits the billlistap list to the fee standards
 * FeeStandardHelper.queryMyFeeStandard returns for the current user. setListFilter attaches a
 * filter listener to the list, and that listener runs the query and adds an id filter each time
 * the list requests filters. It is called from both registerListener and afterCreateNewData.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.Collection;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

/**
 * 
 * 费用标准查询(个人)
 *
 */
public class FeeStandardQueryPersonal extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e){
        this.setListFilter();
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        this.setListFilter();
    }

    private void setListFilter() {
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                Collection<DynamicObject> myFeeStandard = FeeStandardHelper.queryMyFeeStandard();
                // The id filter uses the ids read from the returned standards.
                if(!myFeeStandard.isEmpty()){
                    setFilterEvent.getQFilters().add(new QFilter("id","in",myFeeStandard.stream().map(v->v.get("id")).collect(Collectors.toList())));
                }else{
                    // An empty result adds "id is null", which matches no saved row, so the list
                    // shows nothing instead of every standard.
                    setFilterEvent.getQFilters().add(QFilter.of("id is null"));
                }
            }
        });
    }
}
