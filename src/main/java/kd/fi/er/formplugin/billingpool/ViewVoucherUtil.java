/*
 * Opens a bill's vouchers in a new main tab. It first cleans the id set, then picks the form by
 * how many ids are left: the voucher form itself for one, or a list narrowed to those ids for
 * several.
 */
package kd.fi.er.formplugin.billingpool;

import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Opens the vouchers (gl_voucher) of a business bill.
 */
public class ViewVoucherUtil {

    private static final String VOUCHER = "gl_voucher";

    /** One voucher opens read-only, several open as a list of just those; with none a tip is shown. */
    public static void showBizVoucherPage(IFormView view, Set<Long> voucherIds) {
        // The caller's set is changed in place, so the caller also sees these ids removed
        // afterwards.
        voucherIds.remove(null);
        // The 0L literal matters here: a plain 0 would box to Integer, which never equals a Long,
        // so no zero id would be removed.
        voucherIds.remove(0L);
        if (voucherIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有关联的凭证。", "ViewVoucherUtil_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        if (voucherIds.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(VOUCHER);
            parameter.setPkId(voucherIds.iterator().next());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(VOUCHER);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Each id becomes a link-query key, so the list shows only these vouchers.
        for (Long id : voucherIds) {
            parameter.addLinkQueryPkId(id);
        }
        view.showForm(parameter);
    }
}
