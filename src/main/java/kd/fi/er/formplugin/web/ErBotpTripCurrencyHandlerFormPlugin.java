/*
 * After a travel reimbursement is pushed or copied, re-applies each trip row's exchange rate and
 * copies it down to that row's detail rows. A rate is set to 0 and then restored so the form's
 * change handling runs for the row. Before every value change, fresh counters and an empty row map
 * are placed in the thread cache under fixed keys for any code in the same thread that reads them,
 * and both keys are removed after each trip row. Only trip rows in a foreign currency with a rate
 * other than 1 are touched.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单下推或复制后重新设置行程汇率
 */
public class ErBotpTripCurrencyHandlerFormPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(ErBotpTripCurrencyHandlerFormPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getModel().getDataEntity().getDataEntityState().isPushChanged()
                || Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("iscopy"))) {
            Boolean isCurrency = (Boolean) getModel().getValue("iscurrency");
            // A bill not in foreign currency needs no rate work; it is only marked unchanged.
            if (!isCurrency) {
                getModel().setDataChanged(false);
                return;
            }
            String billKind = (String) getModel().getValue("billkind");
            // Bill kind "1" returns at once, without clearing the changed flag.
            if (StringUtils.equals(billKind, "1")) {
                return;
            }
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            String entityId = getView().getEntityId();
            if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {//差旅
                int tripEntryRow = getModel().getEntryRowCount("tripentry");
                logger.info("开始循环"); 
                for (int index = 0; index < tripEntryRow; ++index) {
                    DynamicObject tripCurrency = (DynamicObject) getModel().getValue("tripcurrency", index);
                    BigDecimal tripExchangerate = (BigDecimal) getModel().getValue("tripexchangerate", index);
                    // Both currencies must be present and differ, and the rate must not be exactly
                    // 1, for the row to be re-applied.
                    if(currency!=null && tripCurrency != null && !Objects.equals(currency.getPkValue(), tripCurrency.getPkValue())  && tripExchangerate.compareTo(BigDecimal.ONE) != 0){
                        // The cache entries are rebuilt before each setValue so that every change
                        // sees counters starting at zero rather than values left by the previous
                        // change.
                        buildReimIsPushMap();
                        logger.info("tripexchangerate:0index:"+index+";");
                        //先将行程汇率置0再还原
                        getModel().setValue("tripexchangerate", 0, index);
                        buildReimIsPushMap();
                        logger.info("tripexchangerate:"+tripExchangerate+"index:"+index+";");
                        getModel().setValue("tripexchangerate", tripExchangerate, index);
                        //更新明细汇率
                        DynamicObjectCollection detailEntry = (DynamicObjectCollection)getModel().getValue("entryentity", index);
                        for (int detailIndex = 0; detailIndex < detailEntry.size(); detailIndex++) {
                            buildReimIsPushMap();
                            logger.info("exchangerate:"+tripExchangerate+"detailIndex:"+detailIndex + ";index:" + index);
                            getModel().setValue("exchangerate", tripExchangerate, detailIndex, index);
                        }

                        // Removing both keys after each re-applied row keeps them from lasting
                        // past this loop in the same thread.
                        RemoveCachedValue();
                    }
                    
                }
                logger.info("结束循环");
            }
            getModel().setDataChanged(false);
        }
    }

    /**
     * Removes both thread-cache keys set by buildReimIsPushMap.
     */
    private void RemoveCachedValue() {
        ThreadCache.remove("reimIsPushVar");
        ThreadCache.remove("reimPropertychangedRowmap");
       
    }

    /**
     * Puts a new counter map and a new empty row map into the thread cache, replacing whatever
     * those keys held.
     */
    private void buildReimIsPushMap(){
        Map<String, AtomicInteger> reimPushMap = buildPushAtomicIntegerMap();
        ThreadCache.put("reimIsPushVar", reimPushMap);
        Map<Integer,HashSet<Integer>> buildPushExcutedMap = buildPushExcutedMap();
        ThreadCache.put("reimPropertychangedRowmap", buildPushExcutedMap);
    }
    /**
     * Builds five separate counters, all starting at 0, under the fixed reimTrip… and
     * reimPropertyChanged… keys. A new instance is made on every call, so no counter is shared
     * between calls.
     */
    private Map<String, AtomicInteger> buildPushAtomicIntegerMap() {
        Map<String,AtomicInteger> map = new HashMap<>();
        AtomicInteger tripEntrysAtomic = new AtomicInteger(0);
        AtomicInteger tripEntryEntirysAtomic = new AtomicInteger(0);
        AtomicInteger  propertyChangedCountAtomic = new AtomicInteger(0);
        AtomicInteger tripEntrysCountAtomic = new AtomicInteger(0);
        AtomicInteger tripEntryEntirysCountAtomic = new AtomicInteger(0);
        map.put("reimTripEntryIndex", tripEntrysAtomic);
        map.put("reimTripEntryentityIndex", tripEntryEntirysAtomic);
        map.put("reimTripEntryInvokeCount", tripEntrysCountAtomic);
        map.put("reimTripEntryentityInvokeCount", tripEntryEntirysCountAtomic);
        map.put("reimPropertyChangedInvokeCount", propertyChangedCountAtomic);
        return map;
    }

    /**
     * Returns a new, empty map each call, for row indexes keyed by integer.
     */
    private Map<Integer,HashSet<Integer>> buildPushExcutedMap() {
        Map<Integer,HashSet<Integer>> excutedMap = new HashMap<>();
        return excutedMap;
    }
}
