package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;

/**
 * The reimbursement level (er_reimburselevel) each traveler holds in each organization, looked up once for a
 * whole pass over a bill (see ErTripStdServiceImp.queryReimburseLevel).
 */
public class UserComReimLevelObj {

    private final Map<Long, Map<Long, DynamicObject>> userReimLevel = new HashMap<>();

    private final java.util.Set<Long> orgIds = new java.util.HashSet<>();

    /** Looks up the level of every user in every organization; pairs with no level are left out. */
    public void initialUserReimLevel(Set<Long> userIds, Set<Long> orgIds) {
        userReimLevel.clear();
        this.orgIds.clear();
        this.orgIds.addAll(orgIds);
        ErTripStdServiceImp service = new ErTripStdServiceImp();
        for (Long userId : userIds) {
            Map<Long, DynamicObject> levels = new HashMap<>();
            for (Long orgId : orgIds) {
                DynamicObject level = orgId == null ? null : service.queryReimburseLevel(userId, orgId, null);
                if (level != null) {
                    levels.put(orgId, level);
                }
            }
            userReimLevel.put(userId, levels);
        }
    }

    /** Whether the user's level in the organization was looked up (with or without a result). */
    public boolean isInitialized(Long userId, Long orgId) {
        return userReimLevel.containsKey(userId) && orgIds.contains(orgId);
    }

    /** The user's level in the organization; null when the user holds none there (or was not looked up). */
    public DynamicObject getReimLevel(Long userId, Long orgId) {
        Map<Long, DynamicObject> levels = userReimLevel.get(userId);
        return levels == null ? null : levels.get(orgId);
    }
}
