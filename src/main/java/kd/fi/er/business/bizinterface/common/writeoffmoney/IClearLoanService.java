package kd.fi.er.business.bizinterface.common.writeoffmoney;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * The loans a reimbursement clears ("clearloanentry").
 */
public interface IClearLoanService {

    /**
     * The loans a bill may clear depend on the company's loan draw range (the expense parameter "loandrawrange":
     * "0" the company's, "1" the cost company's, "2" the applying organization's). When something of that kind changes
     * (the given ranges), the cleared loans no longer fit and are dropped; the amount to pay follows.
     */
    default void deleteLoanEntryByParam(IFormView view, List<String> ranges) {
        IDataModel model = view.getModel();
        if (model.getProperty("clearloanentry") == null || model.getEntryRowCount("clearloanentry") == 0) {
            return;
        }
        String range = SystemParamterUtil.getLoanDrawRange(ErCommonUtils.getPk(model.getValue("company")));
        if (range != null && ranges.contains(range)) {
            model.deleteEntryData("clearloanentry");
            AmountChangeUtil.refreshPayAmount(view, model, (String) model.getValue("loanchecktype"));
        }
    }

    /** Cleared loans are taken off only a bill being written (new, saved "A" or rejected "D"); else the person is told. */
    default void checkDeleteLoanEntry(IFormView view) {
        String status = (String) view.getModel().getValue("billstatus");
        if (status != null && !status.isEmpty() && !"A".equals(status) && !"D".equals(status)) {
            view.showTipNotification(ResManager.loadKDString("单据当前状态不允许删除冲借款。", "IClearLoanService_0", "fi-er-business"));
        }
    }

    /** The loan panel ("advconap1") is folded while the bill clears no loans. */
    default void collapseClearLoanFlex(IFormView view) {
        Container panel = view.getControl("advconap1");
        if (panel != null && view.getModel().getProperty("clearloanentry") != null) {
            panel.setCollapse(view.getModel().getEntryRowCount("clearloanentry") == 0);
        }
    }
}
