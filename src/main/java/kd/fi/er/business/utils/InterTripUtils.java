package kd.fi.er.business.utils;

import kd.bos.form.IFormView;

/**
 * Pages that edit one trip of a trip bill.
 */
public class InterTripUtils {

    /** The bill's trip row a trip page edits: its custom parameter "tripindex", the first trip when it has none. */
    public static int getTrueTripIndex(IFormView view) {
        Object index = view.getFormShowParameter().getCustomParam("tripindex");
        return index == null || index.toString().trim().isEmpty() ? 0 : Integer.parseInt(index.toString().trim());
    }

    /**
     * Numbers an embedded trip page by its place among the bill's trips: the position of its div ("elementId") in
     * the bill page's "div2Index", shown on the page's trip card (row 0, label "tripnumlabelap"), counted from 1.
     */
    public static void setTripTitle(IFormView view) {
        IFormView parent = view.getParentView();
        Object elementId = view.getFormShowParameter().getCustomParam("elementId");
        String json = parent == null ? null : parent.getPageCache().get("div2Index");
        kd.bos.form.control.Control card = view.getControl("tripentry");
        if (json == null || elementId == null || !(card instanceof kd.bos.form.cardentry.CardEntry)) {
            return;
        }
        int index = com.alibaba.fastjson.JSON.parseArray(json, String.class).indexOf(elementId.toString());
        java.util.Map<String, Object> text = new java.util.HashMap<>(1);
        text.put("text", index + 1);
        java.util.Map<String, Object> properties = new java.util.HashMap<>(1);
        properties.put("tripnumlabelap", text);
        ((kd.bos.form.cardentry.CardEntry) card).setCustomProperties(card.getKey(), 0, properties);
    }

    /**
     * With trip date control on, trips follow each other: trip i may not start before the previous trip ends nor
     * end after the next trip starts. Sets those bounds on the trip page's start and end date fields.
     */
    public static void setTripReimDateRangeByTripDateControl(kd.bos.dataentity.entity.DynamicObjectCollection tripEntry,
            int index, kd.bos.form.field.DateTimeEdit startDate, kd.bos.form.field.DateTimeEdit endDate, Long companyId) {
        if (index > 0 && index - 1 < tripEntry.size() && startDate != null
                && tripEntry.get(index - 1).getDate("enddate") != null) {
            startDate.setMinDate(tripEntry.get(index - 1).getDate("enddate"));
        }
        if (index + 1 < tripEntry.size() && endDate != null && tripEntry.get(index + 1).getDate("startdate") != null) {
            endDate.setMaxDate(tripEntry.get(index + 1).getDate("startdate"));
        }
    }
}
