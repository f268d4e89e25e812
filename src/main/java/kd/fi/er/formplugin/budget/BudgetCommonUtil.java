package kd.fi.er.formplugin.budget;

import kd.bos.form.IFormView;

/**
 * Whether the pages of a bill show the budget: the bill's first page decides it ("enable_query_budget_and_show_budget"
 * in its page cache) and the pages opened from it follow.
 */
public class BudgetCommonUtil {

    private static final String SHOW_BUDGET_CACHE = "enable_query_budget_and_show_budget";

    /**
     * A third page (opened from a page that was opened from the bill) shows the budget ("showbudget" "1") only when
     * the bill's page does; pages without the field are left alone.
     */
    public static void setThirdPageBudgetShow(IFormView view) {
        IFormView parent = view.getParentViewNoPlugin();
        IFormView top = parent == null ? null : parent.getParentViewNoPlugin();
        if (top == null || view.getModel().getProperty("showbudget") == null) {
            return;
        }
        boolean show = "true".equals(top.getPageCache().get(SHOW_BUDGET_CACHE));
        view.getModel().beginInit();
        view.getModel().setValue("showbudget", show ? "1" : "0");
        view.getModel().endInit();
    }

    /**
     * The bill's page decides whether its pages show the budget: they do when the company sets how trip pages
     * show it (SystemParamterUtil.getNewTripBudgetDisply, not "0"); kept in the page cache for the pages opened
     * from it, and in the bill's "showbudget" ("1"/"0") where it has the field.
     */
    public static void setBudgetShow(IFormView view, kd.bos.form.IPageCache pageCache) {
        Object company = view.getModel().getProperty("company") == null ? null : view.getModel().getValue("company");
        String display = kd.fi.er.business.utils.SystemParamterUtil.getNewTripBudgetDisply(
                kd.fi.er.business.utils.ErCommonUtils.getPk(company));
        boolean show = display != null && !display.isEmpty() && !"0".equals(display);
        pageCache.put(SHOW_BUDGET_CACHE, String.valueOf(show));
        if (view.getModel().getProperty("showbudget") != null) {
            view.getModel().beginInit();
            view.getModel().setValue("showbudget", show ? "1" : "0");
            view.getModel().endInit();
        }
    }
}
