// Stand-in for the host platform: a stored filter condition, held as its text ("enable = 1 and status = 'C'") or as grid rows.
package kd.bos.entity.filter;

public class FilterCondition {
    private String expression;
    private java.util.List<SimpleFilterRow> filterRow = new java.util.ArrayList<>();

    public FilterCondition() {
    }

    public FilterCondition(String expression) {
        this.expression = expression;
    }

    /** The rows of a condition built in the filter grid (field, compare type, values, brackets, and/or). */
    public java.util.List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(java.util.List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
