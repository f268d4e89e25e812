/*
 * Shows the trip services that getNotGrantServers and judgeTrial return for the server list in the
 * form's show parameters, one grid row per service. The user ticks rows and confirms, and the code
 * saves one grant record per ticked row. showData fills the "entryentity" grid before binding, and
 * afterBindData then sets the starting state of the OK button. propertyChanged keeps "btnok"
 * enabled only while some "check" is ticked. click saves the records in a transaction, hands them
 * to TripUserGrantUtils.syncData on a background thread and closes the view unless that fails. A hyperlink on
 * a row opens a modal explanation page for that row's server.
 */
package kd.fi.er.formplugin.trip.home;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;

public class TripAuthPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(TripAuthPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // "btnok" is the only control registered for clicks, so it is the only key the switch in
        // click acts on.
        String[] btnOk = {"btnok"};
        this.addClickListeners(btnOk);
        EntryGrid entryGrid = this.getControl("entryentity");
        // The grid control may be absent from the form, so the hyperlink listener is attached only
        // when it exists.
        if (!ObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.showData();
    }

    /**
     * 数据展示
     */
    private void showData() {
        try {
            IDataModel model = getModel();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String serverStr = TripUserGrantUtils.getViewParamServer(formShowParameter);
            int index = 0;
            // 获得未授权的服务类型
            DynamicObjectCollection enables = TripUserGrantUtils.getNotGrantServers(serverStr);
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(enables);
            // The rows are created first, so setValue at index i always targets an existing row;
            // row i gets the "number" of list element i, and the grid ends up with exactly as many
            // rows as the list.
            model.batchCreateNewEntryRow("entryentity", newEnables.size());
            for (int i = 0; i < newEnables.size(); i++) {
                DynamicObject dynamicObject = newEnables.get(i);
                model.setValue("servername", dynamicObject.getString("number"), i);
            }
            this.getView().updateView("entryentity");
        } catch (Exception e) {
            // A failure is only logged, so the dialog still opens, possibly with an empty or
            // partly filled grid.
            logger.error("数据展示错误:", e);
        }
    }

    @Override
    public void click(EventObject evt) {

        IFormView view = this.getView();
        try {
            // 获取点击源头按钮
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            IDataModel model = this.getModel();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            switch (key) {
                case "btnok":
                    RequestContext context = RequestContext.get();
                    String currentUserNo = TripUserGrantUtils.getCurrentUserNo();
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType("er_trip_usergrant");
                    List<DynamicObject> needDatas = Lists.newArrayListWithCapacity(16);
                    DynamicObjectCollection modelEntryEntity = model.getEntryEntity("entryentity");
                    for (int i = 0; i < modelEntryEntity.size(); i++) {
                        DynamicObject dynamicObject = modelEntryEntity.get(i);
                        boolean grant = dynamicObject.getBoolean("check");
                        // Unticked rows and rows with no server name produce no record; if nothing
                        // qualifies, needDatas stays empty and nothing is saved or synced.
                        if (!grant || StringUtils.isEmpty(dynamicObject.getString("servername"))) {
                            continue;
                        }
                        DynamicObject waitAddDynamicObject = new DynamicObject(entityType);
                        String serverName = dynamicObject.getString("servername");
                        DynamicObjectCollection servers = TripUserGrantUtils.getServers(serverName);
                        waitAddDynamicObject.set("grantusername", context.getUserName());
                        waitAddDynamicObject.set("grantservers", serverName);
                        // Each new record is written with grant set to "1" and stamped with the
                        // current user, login IP, client and time taken from RequestContext.
                        waitAddDynamicObject.set("grant", "1");
                        waitAddDynamicObject.set("grantuserno", currentUserNo);
                        waitAddDynamicObject.set("grantcontent_tag", servers.get(0).getString("authroziedcontent_tag"));
                        waitAddDynamicObject.set("grantip", context.getLoginIP());
                        waitAddDynamicObject.set("granttime", new Date());
                        waitAddDynamicObject.set("grantmodel", context.getClient());
                        waitAddDynamicObject.set("grantuser", context.getCurrUserId());
                        needDatas.add(waitAddDynamicObject);
                    }
                    if (CollectionUtils.isNotEmpty(needDatas)) {
                        // Read into a local before the task is created, so the background task
                        // uses the value present at click time.
                        Object loginExternalPlatforms = formShowParameter.getCustomParam("loginExternalPlatforms");
                        // TX.required joins a running transaction or opens one. A save failure
                        // marks it for rollback and rethrows. The method's outer catch then logs
                        // and shows the error, so the sync below is not scheduled.
                        try (TXHandle txHandle = TX.required()) {
                            try {
                                SaveServiceHelper.save(needDatas.toArray(new DynamicObject[0]));
                            } catch (Exception e) {
                                txHandle.markRollback();
                                throw new RuntimeException(e);
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        // 数据同步修改
                        ThreadService.execute(new Runnable() {
                            @Override
                            public void run() {
                                TripUserGrantUtils.syncData(needDatas, loginExternalPlatforms,
                                    formShowParameter.getCustomParam("applyBillId"));
                            }

                        }, TaskType.ER_TRIP_TASK, RequestContext.get());
                    }
                    break;
                default:
                    break;
            }
            // The dialog closes after a successful run, and also for any click key other than
            // "btnok".
            view.close();
        } catch (Exception e) {
            // Errors are logged and shown, and the dialog stays open when nothing was saved.
            logger.error("设置授权数据失败:", e);
            view.showErrorNotification(ResManager.loadKDString("设置授权数据失败。", "TripAuthPlugin_0",
                "fi-er-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            DynamicObjectCollection notGrantServers = TripUserGrantUtils
                .getNotGrantServers(TripUserGrantUtils.getViewParamServer(this.getView().getFormShowParameter()));
            // 获取需要校验的服务类型
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(notGrantServers);
            int size = newEnables.size();
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // With no rows, the button's state is left as the form defines it.
            if (CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            int tmpTotal = entryEntity.size();
            // The button is disabled only when the grid holds at least as many rows as the service
            // list. Example: 3 services give 3 rows from showData, so OK starts disabled until a
            // row is ticked.
            if (size > tmpTotal) {
                return;
            }
            view.setEnable(false, "btnok");
        } catch (Exception ex) {
            logger.error("初始化数据错误:", ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String name = e.getProperty().getName();
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            ChangeData[] changeSet = e.getChangeSet();
            // Any field whose name starts with "check" triggers the update; all other field
            // changes are ignored.
            if (!name.startsWith("check")) {
                return;
            }
            if (changeSet == null || changeSet.length == 0) {
                return;
            }
            // Only the first entry of the change set is inspected.
            Object newValue = changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }
            String s = newValue.toString();

            // Ticking a box enables OK at once, without scanning the grid.
            if ("true".equals(s)) {
                view.setEnable(true, "btnok");
                return;
            }
            boolean okVisible = false;
            DynamicObjectCollection modelEntryEntity = model.getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(modelEntryEntity)) {
                return;
            }
            // On an untick, the whole grid is scanned and OK stays enabled if any row is still
            // ticked. Example: two rows ticked, one unticked, so OK remains enabled.
            for (int i = 0, size = modelEntryEntity.size(); i < size; i++) {
                DynamicObject dynamicObject = modelEntryEntity.get(i);
                boolean grant = dynamicObject.getBoolean("check");
                if (grant) {
                    okVisible = true;
                    break;
                }
            }
            view.setEnable(okVisible, "btnok");
        } catch (Exception ex) {
            logger.error("属性修改错误:", ex);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Rows without a server value open nothing.
        Object server = this.getModel().getValue("servername", rowIndex);
        if (server == null) {
            return;
        }
        Map<String, Object> customParamMap = new HashMap<>(16);
        // The row's server value is handed to the explanation page as the custom parameter
        // "server".
        customParamMap.put("server", server);
        FormModel formModel = new FormModel("er_trip_grantcontent", ResManager
            .loadKDString("授权说明", "TravelExpenseBillPlugin_3", "fi-er-formplugin",
                new Object[0]), "1", true, customParamMap);
        // Modal, so the user must close the explanation before returning to the grant grid.
        formModel.setShowType(ShowType.Modal);
        ShowPageUtils.showPage(formModel, this);
    }
}
