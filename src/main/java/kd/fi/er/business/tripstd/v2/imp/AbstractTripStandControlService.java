/*
 * Matches each traveler of a trip detail row to one standard. matchingTripStands loads the
 * company's enabled standards for the row's expense item, sorted by number. It lets the subclass
 * narrow and reorder them through candidates. Then, for each traveler from getTravelerIds, it
 * picks the first standard whose level list is empty or holds that traveler's level.
 * getTripStandDesc turns the resulting map into a readable text and an id tag, with the subclass's
 * describe for each standard.
 */
package kd.fi.er.business.tripstd.v2.imp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * What the trip standard controls share: a detail row's travelers (its "trip2travelers", else the bill's
 * applier) each get the first enabled standard of the bill's company for the row's expense item that names
 * the traveler's reimbursement level on the trip's start date, or names no level.
 */
public abstract class AbstractTripStandControlService implements ITripStandControlService {

    /** The entity holding this control's standards. */
    protected abstract String getStandardEntity();

    /** Narrows and orders the candidate standards for a row (all of them by default). */
    protected List<DynamicObject> candidates(DetailEntryDynamicObjectWrapper entry, List<DynamicObject> standards) {
        return standards;
    }

    @Override
    public Map<Long, DynamicObject> matchingTripStands(DetailEntryDynamicObjectWrapper entry) {
        // A missing company (null or 0) or an expense item that is not a DynamicObject yields
        // null, not an empty map, so callers must check for null.
        Long companyId = ErCommonUtils.getPk(entry.getValueSafe("company"));
        Object expenseItem = entry.getValueSafe("expenseitem");
        if (companyId == null || companyId == 0L || !(expenseItem instanceof DynamicObject)) {
            return null;
        }
        QFilter filter = new QFilter("createorg", "=", companyId).and("enable", "=", "1")
                .and("expenseitem", "=", ((DynamicObject) expenseItem).getPkValue());
        List<DynamicObject> standards = new ArrayList<>();
        // Sorting by "number" fixes what "first" means in firstForLevel, unless candidates
        // reorders the list.
        for (DynamicObject standard : BusinessDataServiceHelper.load(getStandardEntity(), "*", filter.toArray(), "number")) {
            standards.add(standard);
        }
        standards = candidates(entry, standards);
        Date startDate = (Date) entry.getValueSafe("startdate");
        // The map keeps traveler order for the description, and a traveler without a matching
        // standard is kept with a null value rather than left out.
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        for (Long userId : getTravelerIds(entry)) {
            // The reimbursement level is looked up as of the row's start date, so a traveler whose
            // level changes over time is judged by the level held when the trip began.
            DynamicObject level = new ErTripStdServiceImp().queryReimburseLevel(userId, companyId, startDate);
            result.put(userId, firstForLevel(standards, level == null ? null : level.getPkValue()));
        }
        return result;
    }

    private static DynamicObject firstForLevel(List<DynamicObject> standards, Object levelId) {
        for (DynamicObject standard : standards) {
            DynamicObjectCollection levels = standard.getDynamicObjectCollection("reimburselevel_bill");
            // A standard without levels matches any traveler, even one with no level, and wins as
            // soon as it is reached. For example, in [A(L2), B(no levels), C(L1)] a traveler at L1
            // gets B, not C.
            if (levels == null || levels.isEmpty()) {
                return standard;
            }
            for (DynamicObject level : levels) {
                // With a null level id only level-free standards can match.
                if (levelId != null && levelId.equals(level.get("fbasedataid_id"))) {
                    return standard;
                }
            }
        }
        return null;
    }

    /** The row's travelers, else the bill's applier. */
    protected static List<Long> getTravelerIds(DetailEntryDynamicObjectWrapper entry) {
        List<Long> ids = new ArrayList<>();
        Object travelers = entry.getValueSafe("trip2travelers");
        if (travelers instanceof DynamicObjectCollection) {
            for (DynamicObject traveler : (DynamicObjectCollection) travelers) {
                Long id = ErCommonUtils.getPk(traveler.get("fbasedataid_id"));
                // Travelers with a null or 0 id are skipped.
                if (id != null && id != 0L) {
                    ids.add(id);
                }
            }
        }
        // The applier stands in only when no traveler id is left; with no applier either, the list
        // is empty and matchingTripStands returns an empty map.
        if (ids.isEmpty()) {
            Long applier = ErCommonUtils.getPk(entry.getValueSafe("applier"));
            if (applier != null && applier != 0L) {
                ids.add(applier);
            }
        }
        return ids;
    }

    /** A traveler's name for the standards' description. */
    protected static String userName(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        // An unknown user shows as the id's text.
        return user == null ? String.valueOf(userId) : user.getString("name");
    }

    @Override
    public String[] getTripStandDesc(Map<Long, DynamicObject> tripStandMap) {
        StringBuilder desc = new StringBuilder();
        StringBuilder tag = new StringBuilder();
        // For example, {1001→standard with pk 55, 1002→null} gives "name1: …; name2: -" and the
        // tag "1001:55,1002:0".
        for (Map.Entry<Long, DynamicObject> e : tripStandMap.entrySet()) {
            desc.append(desc.length() == 0 ? "" : "; ").append(userName(e.getKey())).append(": ")
                    .append(e.getValue() == null ? "-" : describe(e.getValue()));
            tag.append(tag.length() == 0 ? "" : ",").append(e.getKey()).append(':')
                    .append(e.getValue() == null ? 0L : e.getValue().getPkValue());
        }
        return new String[]{desc.toString(), tag.toString()};
    }

    /** One standard as a person reads it. */
    protected abstract String describe(DynamicObject standard);
}
