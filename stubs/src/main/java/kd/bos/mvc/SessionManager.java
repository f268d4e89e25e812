// Stand-in for the host platform: the pages of the user's session.
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** An open page of the session by its page id (null when none is open). */
    public IFormView getView(String pageId) {
        return pageId == null ? null : kd.bos.mvc.form.FormView.openPageOf(pageId);
    }

    /** Opens a form as a page of the session without a screen (its registered plugins, new data) and gives its view. */
    public IFormView createView(FormShowParameter parameter) {
        return host.Host.openPage(parameter, null);
    }
}
