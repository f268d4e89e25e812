package kd.fi.er.formplugin.project;

/**
 * The entry project plugin on a bill's expense detail (expenseentryentity).
 */
public class ExpenseEntryProjectPlugin extends AbstractEntryProjectPlugin {
    @Override
    protected String getEntryNumOfProject() {
        return "expenseentryentity";
    }
}
