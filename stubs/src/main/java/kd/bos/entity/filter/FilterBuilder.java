// Stand-in for the host platform: turns a stored filter condition into a query filter over an entity.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(IDataEntityType entityType, FilterCondition condition, boolean ignoreEmpty) {
        this.condition = condition;
    }

    public void buildFilter(boolean withVariables) {
        String text = condition == null ? null : condition.getExpression();
        qFilter = text == null || text.trim().isEmpty() ? null : QFilter.of(text);
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
