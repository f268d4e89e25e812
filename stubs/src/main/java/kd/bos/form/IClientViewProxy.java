// Stand-in for the host platform: actions sent to the client of a form.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object... params);

    /** Drops the actions of a kind already queued for the client. */
    default void removeAction(String action) {
        addAction("remove " + action);
    }

    /** Calls a method of a control on the client. */
    default void invokeControlMethod(String key, String method, Object... args) {
        Object[] params = new Object[args.length + 2];
        params[0] = key;
        params[1] = method;
        System.arraycopy(args, 0, params, 2, args.length);
        addAction("invokeControlMethod", params);
    }

    /** The keys of the grids whose summaries are worked out late (none in the stand-in). */
    default java.util.List<String> getLazySummaryGrid() {
        return new java.util.ArrayList<>(0);
    }

    /** The actions queued for the client (the stand-in records them on the form and keeps none). */
    default java.util.List<Object> getActionResult() {
        return new java.util.ArrayList<>(0);
    }
}
