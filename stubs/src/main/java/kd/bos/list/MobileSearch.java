// Stand-in for the host platform: a search box on a phone; every listener hears the searched text.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {
    private final List<MobileSearchTextChangeListener> listeners = new ArrayList<>();

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        listeners.add(listener);
    }

    /** A person searches for the text. */
    public void search(String text) {
        MobileSearchTextChangeEvent e = new MobileSearchTextChangeEvent(this, text);
        for (MobileSearchTextChangeListener l : new ArrayList<>(listeners)) {
            l.click(e);
        }
    }
}
