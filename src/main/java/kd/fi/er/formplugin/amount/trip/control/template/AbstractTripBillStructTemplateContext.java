/*
 * Walks the trip bill structure as a template: a header change fans out to every trip row, each
 * trip row fans out to every expense detail row under it, and each detail row ends in doExecute,
 * which subclasses implement. The only shared state is the form view and its model. The walk moves
 * the model's current trip row and normally puts it back afterwards.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;

public abstract  class AbstractTripBillStructTemplateContext {

    private static Log logger = LogFactory.getLog(AbstractTripBillStructTemplateContext.class);
    private  final  IFormView view;

    public AbstractTripBillStructTemplateContext(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel(){
        return view.getModel();
    }

    public IFormView getView() {
        return view;
    }
    /**
     * 表头字段发生变化
     */
    public void headerFieldChange(){
        // The row count is re-read on every pass, and rows are processed from index 0, so an empty
        // trip entry does nothing.
        for (int i = 0; i < getModel().getEntryRowCount("tripentry"); i++) {
            //行程变更
            tripEntryFieldChange(i);
        }
    }

    /**
     * 行程分录字段发生变化
     * @param tripEntryIndex index 从0开始
     */
    public void tripEntryFieldChange(int tripEntryIndex){
        int entryRowCount = getModel().getEntryRowCount("tripentry");
        // The current trip row is saved before it is moved, so it can be restored at the end.
        int currentTripIndex = getModel().getEntryCurrentRowIndex("tripentry");
        logger.info("获取当前索引值： {}", currentTripIndex);
        if (entryRowCount > 0 && tripEntryIndex <=entryRowCount) {
            // The trip row is made current before the detail count is read, so the count and the
            // loop below are taken for the row just selected.
            getModel().setEntryCurrentRowIndex("tripentry", tripEntryIndex);
            int detailEntryRowCount = getModel().getEntryRowCount("entryentity");
            for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
                //费用明细变更
                detailEntryFieldChange(detailIndex, tripEntryIndex);
            }
            // When the intercurrenttripindex config is true, focus stays on tripEntryIndex instead
            // of returning to the saved row.
            if (!ErStdConfig.getBoolean("intercurrenttripindex")) {
                // 恢复行程焦点索引
                getModel().setEntryCurrentRowIndex("tripentry", currentTripIndex);
            }


        }
    }

    /**
     *
     * 费用明细变更
     * @param detailEntryIndex index 从0开始,表示费用明细分录行索引
     * @param tripEntryIndex index 从0开始, 表示行程分录行索引
     */
    public void detailEntryFieldChange(int detailEntryIndex, int tripEntryIndex){
        // The base only delegates; subclasses override this hook to act before the per-row work
        // runs.
        doExecute(detailEntryIndex,tripEntryIndex);
    }

    /**
     * 子类实现
     * @param detailEntryIndex 费用明细index
     * @param tripEntryIndex 行程分录index
     */
    protected abstract void doExecute(int detailEntryIndex, int tripEntryIndex);
}
