// Stand-in for the host platform: hears a page of list rows before it is packaged.
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
