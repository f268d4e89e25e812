// Stand-in for the host platform: the phone reports where it is.
package kd.bos.bill.events;

import java.util.EventObject;

import kd.bos.entity.MobLocation;

public class LocateEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final MobLocation mobLocation;

    public LocateEvent(Object source, MobLocation mobLocation) {
        super(source);
        this.mobLocation = mobLocation;
    }

    public MobLocation getMobLocation() {
        return mobLocation;
    }
}
