/*
 * Writes "..." into the detail rows' standard description fields and queues a client refresh
 * callback for each scope. The callback key is built from the detail and trip indexes, with -1
 * meaning the whole level. A thread cache keyed per page stops the same callback from being added
 * twice.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;

public class FireRefreshTripStandFormPluginContext extends AbstractTripBillStructTemplateContext {

    /**
     * headerFieldChange sets this to 100 and tripEntryFieldChange sets it to 10; it is never
     * lowered here. Once a wider scope has fired on an instance, narrower callbacks are skipped.
     */
    private int level = 0;

    public FireRefreshTripStandFormPluginContext(IFormView view) {
        super(view);
    }

    @Override
    public void headerFieldChange() {
        level = 100;
        // The header callback Re:{d:-1,t:-1} covers all rows, so the trip and detail calls made by
        // super add no callbacks of their own.
        addClientCallBack(-1, -1);
        super.headerFieldChange();
    }

    @Override
    public void tripEntryFieldChange(int tripEntryIndex) {
        if (level != 100) {
            level = 10;
            addClientCallBack(-1, tripEntryIndex);
        }
        super.tripEntryFieldChange(tripEntryIndex);
    }

    @Override
    public void detailEntryFieldChange(int detailEntryIndex, int tripEntryIndex) {
        if (level != 10 && level != 100) {
            addClientCallBack(detailEntryIndex, tripEntryIndex);
        }
        super.detailEntryFieldChange(detailEntryIndex, tripEntryIndex);
    }

    @Override
    protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
        getModel().setValue("tripstanddesc", "...", detailEntryIndex, tripEntryIndex);
        getModel().setValue("tripstanddesc_tag", "...", detailEntryIndex, tripEntryIndex);
    }

    private void addClientCallBack(int detailEntryIndex, int tripEntryIndex) {
        String callBackKey = callBackKey(detailEntryIndex, tripEntryIndex);
        // Adding the page id to the key keeps different views apart in the shared thread cache.
        if (!hasFiredRefreshEvent(callBackKey + getView().getPageId(), detailEntryIndex, tripEntryIndex)) {
            getView().addClientCallBack(callBackKey);
        }
    }

    private boolean hasFiredRefreshEvent(String cacheKey, int detailEntryIndex, int tripEntryIndex) {
        // The first call records the key and returns false; later calls with the same key return
        // true. Example: callBackKey(-1, 2) gives "Re:{d:-1,t:2}", which is added once per page on
        // this thread.
        if (ThreadCache.exists(cacheKey)) {
            return true;
        }
        ThreadCache.put(cacheKey, 1);
        return false;
    }

    private static String callBackKey(int detailEntryIndex, int tripEntryIndex) {
        return String.format("Re:{d:%s,t:%s}", detailEntryIndex, tripEntryIndex);
    }
}
