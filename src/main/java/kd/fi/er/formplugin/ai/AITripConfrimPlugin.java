/*
 * Shows AI-derived trips next to manually entered trips for confirmation, and writes the user's
 * decision back to the parent form. On open, it reads a TravelRecordMap that the parent stored as
 * JSON in its page cache under "AITRIPRECORDS". It splits that map into two lists and sends them
 * to the "aitripconfirm" custom control. The control answers with a "returndata" or "cancel"
 * event. On "returndata" the difference is recomputed, written back under the same parent cache
 * key, and a local "noclear" flag keeps it alive through the close. Every other way of closing
 * removes that parent entry, so the parent and this form share that one key.
 */
package kd.fi.er.formplugin.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;
import kd.fi.er.business.travelmatch.buildtrip.TripBuilder;
import kd.fi.er.business.travelmatch.model.TravelRecord;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅行程确认
 */
public class AITripConfrimPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentViewNoPlugin();
        if (parentView != null) {
            String aitriprecords = parentView.getPageCache().get("AITRIPRECORDS");
            if (StringUtils.isNotBlank(aitriprecords)) {
                // The cached value must be JSON in the TravelRecordMap shape; a blank entry skips
                // this step, so the control is never given data.
                TravelRecordMap travelRecordMap = JSON.parseObject(aitriprecords, TravelRecordMap.class);
                convertConfirmList(travelRecordMap);
            }
        }
    }

    private void convertConfirmList(TravelRecordMap travelRecordMap) {
        // Update pairs are split by position: element 0 goes to the AI list and element 1 to the
        // manual list, so two pairs fill aitrips[0..1] against manualtrips[0..1]. Added records
        // are appended only to the AI side and deleted records only to the manual side. Index
        // alignment therefore holds only for the leading updated entries.
        List<JSONObject> aiTripList = Lists.newArrayListWithExpectedSize(8);
        List<JSONObject> manualTripList = Lists.newArrayListWithExpectedSize(8);
        if (travelRecordMap != null) {
            List<TravelRecord[]> updateRecord = travelRecordMap.getUpdateRecord();
            if (updateRecord != null && !updateRecord.isEmpty()) {
                for (TravelRecord[] record : updateRecord) {
                    aiTripList.add(TripBuilder.convertJSONObject(record[0]));
                    manualTripList.add(TripBuilder.convertJSONObject(record[1]));
                }
            }

            List<TravelRecord> addNewRecord = travelRecordMap.getAddNewRecord();
            if (addNewRecord != null && !addNewRecord.isEmpty()) {
                for (TravelRecord record : addNewRecord) {
                    aiTripList.add(TripBuilder.convertJSONObject(record));
                }
            }

            List<TravelRecord> deleteRecord = travelRecordMap.getDeleteRecord();
            if (deleteRecord != null && !deleteRecord.isEmpty()) {
                for (TravelRecord record : deleteRecord) {
                    manualTripList.add(TripBuilder.convertJSONObject(record));
                }
            }
        }

        // Both keys are sent even when the lists are empty or the map was null.
        CustomControl customControl = this.getView().getControl("aitripconfirm");
        if (customControl != null) {
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
            params.put("aitrips", aiTripList);
            params.put("manualtrips", manualTripList);
            customControl.setData(params);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("returndata".equals(e.getEventName())) {
            String eventArgs = e.getEventArgs();
            convertToTravelMap(eventArgs);
            // Set before closing so that beforeClosed keeps the parent entry just written by
            // convertToTravelMap.
            this.getPageCache().put("noclear", "1");
            this.getView().close();
        }else if("cancel".equals(e.getEventName())){
            // Cancel closes without the flag, so beforeClosed drops the parent cache entry.
            this.getView().close();
        }
   }

    private void removePageCache(){
        IFormView parentView = this.getView().getParentViewNoPlugin();
        if (parentView != null) {
            parentView.getPageCache().remove("AITRIPRECORDS");
        }
    }

    /**
     * Expects "aiTrips" and "manualTrips" arrays in the event payload. TripBuilder compares them,
     * and the resulting map replaces the parent cache entry that afterCreateNewData read.
     */
    private void convertToTravelMap(String eventArgs) {
        if (eventArgs != null) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray aitrips = jsonObject.getJSONArray("aiTrips");
            JSONArray manualtrips = jsonObject.getJSONArray("manualTrips");
            TravelRecordMap travelRecordMap = TripBuilder.checkTravelRecordsDiff(aitrips,manualtrips);
            IFormView parentView = this.getView().getParentViewNoPlugin();
            if (parentView != null) {
               parentView.getPageCache().put("AITRIPRECORDS", JSON.toJSONString(travelRecordMap));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only the "returndata" path sets the flag; closing by cancel or any other way clears the
        // parent entry.
        if (!"1".equals(this.getPageCache().get("noclear"))) {
            this.removePageCache();
        }
    }

}
