// Stand-in for the host platform: a form as a person sees it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    /** Shows a loading mask with a text (for at most the given seconds). */
    default void showProgressLoading(kd.bos.dataentity.entity.LocaleString message, int seconds) {
    }

    default void hideLoading() {
    }

    void showErrorNotification(String message);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void close();

    void returnDataToParent(Object data);

    IFormView getParentView();

    OperationResult invokeOperation(String operateKey);

    /** An open page of this session by its page id, without its plugins; null when none is open. */
    IFormView getViewNoPlugin(String pageId);

    /** A confirmation with no callback (a message the person closes). */
    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    /** Delivers another page's pending actions to the client through this page. */
    void sendFormAction(IFormView view);

    /** Indexes controls built at run time, so the view finds them by key. */
    void createControlIndex(java.util.List<kd.bos.form.control.Control> items);

    /** A service of the form: its page cache, its plugins (FormViewPluginProxy). */
    @SuppressWarnings("unchecked")
    default <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class && this instanceof kd.bos.mvc.form.FormView) {
            kd.bos.mvc.form.FormView view = (kd.bos.mvc.form.FormView) this;
            return (T) (IClientViewProxy) (action, params) -> view.record("client action: " + action
                    + (params.length == 0 ? "" : " " + java.util.Arrays.toString(params)));
        }
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class && this instanceof kd.bos.mvc.form.FormView) {
            return (T) new kd.bos.form.plugin.FormViewPluginProxy(((kd.bos.mvc.form.FormView) this).getPlugIns());
        }
        return type == IPageCache.class ? (T) getPageCache() : null;
    }

    /** Changes a control's settings (metadata) on the client. */
    default void updateControlMetadata(String key, java.util.Map<String, Object> config) {
        if (this instanceof kd.bos.mvc.form.FormView) {
            for (java.util.Map.Entry<String, Object> e : config.entrySet()) {
                ((kd.bos.mvc.form.FormView) this).setControlState(key, e.getKey(), e.getValue());
            }
        }
    }

    /** A confirmation of the given kind with a callback. */
    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** Refreshes a sub-entry row's cell of a field (row under the parent row); the stand-in shows values as they are. */
    default void updateView(String key, int row, int parentRow) {
    }

    /** Refreshes one row's cell of a field; the stand-in shows values as they are, so nothing to do. */
    default void updateView(String key, int row) {
    }

    /** Asks the client to call the page back under the name (clientCallBack) once the current request is done. */
    default void addClientCallBack(String name) {
        if (this instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) this).getClientCallBacks().add(name);
        }
    }

    /** The page this one was opened from, without running that page's plugins. */
    default IFormView getParentViewNoPlugin() {
        return getParentView();
    }

    Object getActionResult();

    /** Runs an operation with options, as invokeOperation does. */
    OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    /** An open page of this session by its page id; null when none is open. */
    default IFormView getView(String pageId) {
        return getViewNoPlugin(pageId);
    }

    /** Keeps a changed show parameter beyond the request (the stand-in keeps it anyway). */
    default void cacheFormShowParameter() {
    }

    /** The data the form gives back when it closes. */
    default void setReturnData(Object returnData) {
    }

    default Object getReturnData() {
        return null;
    }

    /** Enables or locks fields in one row of their entry. */
    default void setEnable(Boolean enable, int row, String... keys) {
    }

    /** A confirmation with own button names and a custom value handed back with the answer. */
    default void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                             java.util.Map<Integer, String> btnNameMaps, String customValue) {
        showConfirm(title, detail, options, type, listener);
    }
}
