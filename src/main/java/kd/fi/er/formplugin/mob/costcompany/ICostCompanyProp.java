package kd.fi.er.formplugin.mob.costcompany;

/**
 * What a bill's cost-bearing pages need to know of the bill: the entry holding its expense rows.
 */
public interface ICostCompanyProp {

    /** The entry of the bill's expense rows (its cost department, company and center per row). */
    String getExpenseEntryName();
}
