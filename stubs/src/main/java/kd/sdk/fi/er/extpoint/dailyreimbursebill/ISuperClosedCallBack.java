// Stand-in for the host platform: the extension point around a bill form's closed callbacks.
package kd.sdk.fi.er.extpoint.dailyreimbursebill;

public interface ISuperClosedCallBack {

    /** Whether the form's own handling goes on. */
    boolean beforeClosedCallBack(Class<?> pluginClass, String actionId, Boolean goOn, Object[] args);

    void afterClosedCallBack(Class<?> pluginClass, String actionId, Boolean goOn, Object[] args);
}
