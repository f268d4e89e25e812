/*
 * List plugin that refreshes trip city data from suppliers. The refresh button runs in the request
 * thread: it updates the admin division id list, pulls Ctrip and DiDi cities for whichever of them
 * has an enabled server, then reloads the list. The two full-pull buttons run in a background task
 * and share one app-cache key as a running flag: beforeItemClick sets it when the click is
 * allowed, and the task clears it when it ends. afterBindData hides those two buttons unless the
 * sync config flag Ctrip_obtain_full_Interface is true.
 */
package kd.fi.er.formplugin.trip.base;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityChinaInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityWorldInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripCityInvoke;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅城市列表插件
 *
 */
public class ErTripCityList extends AbstractListPlugin {

    /**
     * 按钮标识：更新商旅城市信息
     */
    public static final String REFRESHTRIPINFO_BTN = "refreshtripinfobtn";

    /**
     * 拉取国内地点
     */
    public static final String GETCTRIPCITYBYCHINA="getctripcitybychina";

    /**
     * 拉取国外地点
     */
    public static final String GETCTRIPCITYBYWORLD="getctripcitybyworld";


    /**
     * App-cache key whose value marks a full pull as running; set in beforeItemClick with the
     * value 240 passed alongside, and removed by the task or the "removecachkey" button.
     */
    private static final String ON_EXECUTE_KEY="onExecuteKey";


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Everything here runs before the notification, so the user waits for both suppliers and
        // the list reload.
        if (REFRESHTRIPINFO_BTN.equalsIgnoreCase(itemKey)) {
            TripCityUtil.updateAdmindivisionIDList();
            refreshCtripCityInfo();
            refreshDiDiCityInfo();
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("商旅城市信息已更新完成。","ErTripCityList_0",
                    "fi-er-formplugin",new Object[0]));
        }else if(GETCTRIPCITYBYCHINA.equals(itemKey)|| GETCTRIPCITYBYWORLD.equals(itemKey)) {
            // beforeItemClick has already stored the running flag, so the task removes it in
            // finally even when a pull throws; otherwise later full-pull clicks stay refused.
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    try{
                        TripCityUtil.updateAdmindivisionIDList();
                        refreshCtripCityInfo(itemKey);
                    }finally {
                        // 清除执行中标记，允许再次执行
                        ErCommonUtils.removeKeyFromAppCache(ON_EXECUTE_KEY);
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK,RequestContext.get());
            // Shown as soon as the task is queued; completion is only visible in the trip
            // integration log.
            this.getView().showMessage(
                    ResManager.loadKDString("执行中，请根据商旅集成日志确认是否执行完成。","ErTripCityList_1",
                    "fi-er-formplugin",new Object[0]));
        }else if("removecachkey".equals(itemKey)) {
           // Manual reset that clears the running flag, for example when a task ended without
           // reaching its finally.
           ErCommonUtils.removeKeyFromAppCache(ON_EXECUTE_KEY);
        }
    }


    /**
     * Does nothing when no XIECHENG server is enabled; refreshDiDiCityInfo below follows the same
     * rule for DIDI.
     */
    private void refreshCtripCityInfo() {
        Boolean cTripishaveEnbleServer = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        if (cTripishaveEnbleServer) {
            CTripCityInvoke diDiTripCityInvoke = new CTripCityInvoke();
            diDiTripCityInvoke.execute();
        }
    }

    private void refreshDiDiCityInfo() {
        Boolean diDiIshaveEnbleServer = TripCommonUtil.isEnbleServer(Supplier.DIDI.name());
        if (diDiIshaveEnbleServer) {
            DiDiTripCityInvoke diDiTripCityInvoke = new DiDiTripCityInvoke();
            diDiTripCityInvoke.execute();
        }
    }

    /**
     * The key is the clicked button captured by the task; a key matching neither case does
     * nothing.
     */
    private void refreshCtripCityInfo(String itemKey) {
        Boolean cTripishaveEnbleServer = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        if (cTripishaveEnbleServer) {
            switch(itemKey){
                case GETCTRIPCITYBYCHINA:
                    CTripCityChinaInvoke cTripCityChinaInvoke = new CTripCityChinaInvoke();
                    cTripCityChinaInvoke.execute();
                    break;
                case GETCTRIPCITYBYWORLD:
                    CTripCityWorldInvoke cTripCityWorldInvoke = new CTripCityWorldInvoke();
                    cTripCityWorldInvoke.execute();
                    break;
            }

        }
    }


    @Override
    public void afterBindData(EventObject e) {
        boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");
        if(!paramValue){
            this.getView().setVisible(false,GETCTRIPCITYBYCHINA);
            this.getView().setVisible(false,GETCTRIPCITYBYWORLD);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!StringUtils.equalsAny(itemKey, GETCTRIPCITYBYCHINA, GETCTRIPCITYBYWORLD)) {
            return;
        }
        // The lock makes the read and the set of the flag one step for threads of this JVM, so two
        // clicks cannot both see an empty flag here.
        synchronized (ErTripCityList.class) {
            String redisValue = (String) ErCommonUtils.getKeyValueFromAppCache(ON_EXECUTE_KEY,
                    String.class);
            if (StringUtils.isNotEmpty(redisValue)) {
                evt.setCancel(true);
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("任务仍在执行，请稍后操作。","ErTripCityList_2",
                                "fi-er-formplugin",new Object[0]),
                        redisValue));
            } else {
                // The flag is stored before the click proceeds, so itemClick's task always starts
                // with it set.
                ErCommonUtils.putKeyValueToAppCache(ON_EXECUTE_KEY, "ON_EXECUTE", 240);
            }
        }
    }
}
