// Stand-in for the host platform: a multi-select basedata field's metadata, with its lookup filter.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.filter.FilterCondition;

public class MulBasedataField extends BasedataField {

    public MulBasedataField(String key, FilterCondition filter) {
        super(key, filter);
    }
}
