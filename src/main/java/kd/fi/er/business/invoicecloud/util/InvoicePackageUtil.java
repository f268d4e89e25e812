package kd.fi.er.business.invoicecloud.util;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * A bill opened from an invoice package (quick reimbursement): the opener names the import plugin that takes the
 * invoices ("PACKAGE_SIGN") and passes the header values ("quickreim_<field>": primary keys). The sign is taken
 * once: after the import it is cleared for the page.
 */
public class InvoicePackageUtil {

    public static final String PACKAGE_SIGN = "PACKAGE_SIGN";
    private static final String CLEARED = "PACKAGE_SIGN_CLEARED";
    private static final String HEAD_PREFIX = "quickreim_";

    /** Whether the bill was opened from an invoice package (its show parameter carries the package sign). */
    public static boolean isFromPackageImport(AbstractFormPlugin plugin) {
        Object sign = plugin.getView().getFormShowParameter().getCustomParam(PACKAGE_SIGN);
        return sign != null && !sign.toString().trim().isEmpty();
    }

    /** Whether the package sign names this plugin's class (ignoring case) and has not been taken yet. */
    public static boolean checkPackageSign(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        if ("true".equals(view.getPageCache().get(CLEARED))) {
            return false;
        }
        Object sign = view.getFormShowParameter().getCustomParam(PACKAGE_SIGN);
        return sign != null && sign.toString().trim().equalsIgnoreCase(plugin.getClass().getName());
    }

    /** Fills the bill's header fields the package passed ("quickreim_<field>") that the bill has and are empty. */
    public static void initPackageFormData(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (!e.getKey().startsWith(HEAD_PREFIX) || e.getValue() == null) {
                continue;
            }
            String field = e.getKey().substring(HEAD_PREFIX.length());
            if (model.getProperty(field) != null && model.getValue(field) == null) {
                model.setValue(field, e.getValue());
            }
        }
    }

    /** Takes the package sign: the page does not import the package's invoices again. */
    public static void clearPackageSign(AbstractFormPlugin plugin) {
        plugin.getView().getPageCache().put(CLEARED, "true");
    }
}
