// Stand-in for the host platform: a basedata field's metadata, with the lookup filter configured on it.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {
    private final FilterCondition filter;

    public BasedataField(String key, FilterCondition filter) {
        super(key);
        this.filter = filter;
    }

    public FilterCondition getFilter() {
        return filter;
    }
}
