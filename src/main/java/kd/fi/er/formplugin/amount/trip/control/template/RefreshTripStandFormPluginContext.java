/*
 * Matches trip standards for a detail row through the control service chosen by its expense item
 * attribute, and stores the result on the row. Amount-mode services store standard IDs as JSON;
 * vehicle services store a primary-key array. A description and its tag are stored as well. Rows
 * whose attribute has no service are reset by clearTripStandInfo, which clears the standard,
 * control amount and over-standard fields.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.imp.AmountModeControlServiceImp;
import kd.fi.er.business.tripstd.v2.imp.VehicleControlServiceImp;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class RefreshTripStandFormPluginContext extends AbstractTripBillStructTemplateContext {

    private static Log logger = LogFactory.getLog(RefreshTripStandFormPluginContext.class);
    public RefreshTripStandFormPluginContext(IFormView view) {
        super(view);
    }

    @Override
    protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
        DynamicObject entryRowEntity = null;
        try {
            // Exceptions are logged, and the null entry then reaches refreshTripStand, which
            // returns without changing anything.
            entryRowEntity = getModel().getEntryRowEntity("entryentity", detailEntryIndex, tripEntryIndex);
        } catch (Exception e) {
            logger.warn("getEntryRowEntity error,{},{}", tripEntryIndex, detailEntryIndex);
        }
        refreshTripStand(detailEntryIndex, tripEntryIndex, entryRowEntity);
    }


    private  void refreshTripStand(int detailEntryIndex, int tripEntryIndex,DynamicObject entry) {
        if (entry == null) {
            return;
        }
        // 结算类型为2时，清空标准相关字段的数据
        if ("2".equals(entry.getString("settlementtype"))) {
            clearTripStandInfo(detailEntryIndex ,tripEntryIndex);
            return;
        }
        DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
        // A row without an expense item is left as it is, not cleared.
        if (tripExpenseItem != null) {
            ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(tripExpenseItem.getString("attribute"));
            if (tripStandControlService != null) {
                DetailEntryDynamicObjectWrapper entryWrapper = new DetailEntryDynamicObjectWrapper(entry);
                Map<Long, DynamicObject> tripStandMap = tripStandControlService.matchingTripStands(entryWrapper);
                // If matching returns a null map, every field stays unchanged.
                if (tripStandMap != null) {
                    // Each branch fills its own field and empties the other, so at most one of
                    // accstandjson and vehstands holds data. Other service types touch neither
                    // field.
                    if (tripStandControlService instanceof AmountModeControlServiceImp) {
                        getModel().setValue("accstandjson", convertTripStandMapToJson(tripStandMap), detailEntryIndex, tripEntryIndex);
                        getModel().setValue("vehstands", null, detailEntryIndex, tripEntryIndex);
                    } else if (tripStandControlService instanceof VehicleControlServiceImp) {
                        // Null standards are dropped before their primary keys are collected into
                        // the array.
                        getModel().setValue("vehstands", tripStandMap.values().stream().filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray(), detailEntryIndex, tripEntryIndex);
                        getModel().setValue("accstandjson", "", detailEntryIndex, tripEntryIndex);
                    }
                    // Index 0 holds the description and is capped by truncateString; index 1 holds
                    // the tag and is stored unchanged.
                    String[] tripStandDesc = tripStandControlService.getTripStandDesc(tripStandMap);
                    getModel().setValue("tripstanddesc", truncateString(tripStandDesc[0]), detailEntryIndex, tripEntryIndex);
                    getModel().setValue("tripstanddesc_tag", tripStandDesc[1], detailEntryIndex, tripEntryIndex);
                }
            } else {
                clearTripStandInfo(detailEntryIndex, tripEntryIndex);
            }
        }
    }


    /**
     * Limits a string to 50 UTF-8 bytes. The ellipsis takes 3 of them, so the content gets at most
     * 47. Example: 20 Chinese characters of 3 bytes each make 60 bytes; 15 of them fit in 45
     * bytes, and a 16th would reach 48. The result is 15 characters plus the ellipsis, 48 bytes.
     * Null or empty input returns "".
     */
    private static String truncateString(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        final int MAX_BYTES = 50;
        final Charset CHARSET = StandardCharsets.UTF_8;
        final String ELLIPSIS = "…";
        byte[] strBytes = str.getBytes(CHARSET);
        if (strBytes.length <= MAX_BYTES) {
            return str;
        }
        int ellipsisBytes = ELLIPSIS.getBytes(CHARSET).length;
        int contentLimit = MAX_BYTES - ellipsisBytes;
        StringBuilder sb = new StringBuilder();
        int byteCount = 0;
        // The loop steps by code point, so a surrogate pair is never split and each character's
        // full byte size is counted before it is appended.
        for (int i = 0; i < str.length();) {
            int codePoint = str.codePointAt(i);
            int charLen = Character.charCount(codePoint);
            int cpBytes = new String(Character.toChars(codePoint)).getBytes(CHARSET).length;
            if (byteCount + cpBytes > contentLimit) {
                break;
            }
            sb.appendCodePoint(codePoint);
            byteCount += cpBytes;
            i += charLen;
        }
        sb.append(ELLIPSIS);
        return sb.toString();
    }

    private Object convertTripStandMapToJson(Map<Long, DynamicObject> tripStandMap) {
        if (tripStandMap == null || tripStandMap.isEmpty()) {
            return "{}";
        }
        Map<Long, Object> jsonMap = Maps.newHashMapWithExpectedSize(tripStandMap.size());
        tripStandMap.forEach((key, value) -> {
            // Null standards are written as 0 so every key stays in the JSON. Jackson writes the
            // Long keys as object field names.
            jsonMap.put(key, value == null? 0L : value.getPkValue());
        });
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(jsonMap);
        } catch (JsonProcessingException e) {
            logger.error("tripstandMap convert failed", e);
            return "{}";
        }
    }

    /**
     * This is public, so callers can reset a row directly. Here vehstands and accstandjson are set
     * to null, whereas the vehicle branch uses an empty string for accstandjson.
     */
    public void clearTripStandInfo(int detailEntryIndex, int tripEntryIndex){
        getModel().setValue("accstandjson", null, detailEntryIndex, tripEntryIndex);
        getModel().setValue("vehstands", null, detailEntryIndex, tripEntryIndex);
        getModel().setValue("stdseatgrade", null, detailEntryIndex, tripEntryIndex);
        getModel().setValue("tripstanddesc", "", detailEntryIndex, tripEntryIndex);
        getModel().setValue("tripstanddesc_tag", "", detailEntryIndex, tripEntryIndex);
        getModel().setValue("controlamt", BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
        getModel().setValue("curcontrolamt", BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
        getModel().setValue("isover", "0", detailEntryIndex, tripEntryIndex);
    }
}
