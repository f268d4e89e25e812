// Stand-in for the host platform: hears each cell of a list being packaged.
package kd.bos.list.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
