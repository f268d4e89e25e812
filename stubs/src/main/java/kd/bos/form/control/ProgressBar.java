// Stand-in for the host platform: a progress bar; once started, each tick asks the listeners for the percent.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.form.FormView;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        ((FormView) view).setControlState(key, "started", Boolean.TRUE);
    }

    /** The page polls the bar once: a started bar's listeners are asked, and the percent they set is shown. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        ((FormView) view).setControlState(key, "progress", e.getProgress());
    }
}
