// Stand-in for the host platform: a plugin of a mobile form, which also hears the phone's location.
package kd.bos.form.plugin;

import kd.bos.bill.events.LocateEvent;

public interface IMobFormPlugin {
    default void locate(LocateEvent e) {
    }
}
