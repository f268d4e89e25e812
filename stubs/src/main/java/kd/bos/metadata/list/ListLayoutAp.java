// Stand-in for the host platform: a list's design-time layout, its controls (columns) in order.
package kd.bos.metadata.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class ListLayoutAp {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
