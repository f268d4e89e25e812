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
}
