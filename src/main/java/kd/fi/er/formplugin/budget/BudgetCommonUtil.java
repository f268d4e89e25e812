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
}
