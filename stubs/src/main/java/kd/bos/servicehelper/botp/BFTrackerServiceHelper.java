// Stand-in for the host platform: the push-down link records, kept in the store as "botp_link" rows
// (sbill, sentry, sbillid, sid: the source bill, entry, bill id and row id; tbill, tentry, tbillid, tid: the target's).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

public class BFTrackerServiceHelper {

    /** The source bills of the given bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        for (Map<String, Object> link : links()) {
            if (entity.equals(link.get("tbill")) && contains(billIds, link.get("tbillid"))) {
                found.computeIfAbsent((String) link.get("sbill"), k -> new HashSet<>()).add(Values.toLong(link.get("sbillid")));
            }
        }
        return found;
    }

    /** The target bills pushed from the given bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        for (Map<String, Object> link : links()) {
            if (entity.equals(link.get("sbill")) && contains(billIds, link.get("sbillid"))) {
                found.computeIfAbsent((String) link.get("tbill"), k -> new HashSet<>()).add(Values.toLong(link.get("tbillid")));
            }
        }
        return found;
    }

    /** The target rows pushed from any row of the given source bills. */
    public static List<BFRow> loadTargetRowIds(String entity, Long[] billIds, OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        for (Map<String, Object> link : links()) {
            if (entity.equals(link.get("sbill")) && contains(billIds, link.get("sbillid"))) {
                rows.add(row(link));
            }
        }
        return rows;
    }

    /** The target rows pushed from the given rows of a source entry. */
    public static List<BFRow> loadTargetRowIds(String entity, String entryKey, Long[] entryIds) {
        List<BFRow> rows = new ArrayList<>();
        for (Map<String, Object> link : links()) {
            if (entity.equals(link.get("sbill")) && entryKey.equals(link.get("sentry")) && contains(entryIds, link.get("sid"))) {
                rows.add(row(link));
            }
        }
        return rows;
    }

    /** The links of the given rows of a target entry to their source rows. */
    public static List<BFRow> loadSourceRowIds(String entity, String entryKey, Long[] entryIds) {
        List<BFRow> rows = new ArrayList<>();
        for (Map<String, Object> link : links()) {
            if (entity.equals(link.get("tbill")) && entryKey.equals(link.get("tentry")) && contains(entryIds, link.get("tid"))) {
                rows.add(row(link));
            }
        }
        return rows;
    }

    /** The links of the given rows of a target entry, of the given target bills, to their source rows. */
    public static List<BFRow> loadSourceRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds,
                                               OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        for (BFRow row : loadSourceRowIds(entity, entryKey, entryIds)) {
            if (contains(billIds, row.getId().getBillId())) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<Map<String, Object>> links() {
        return Store.current().rows("botp_link");
    }

    private static boolean contains(Long[] ids, Object id) {
        return ids != null && Arrays.stream(ids).anyMatch(x -> x != null && x == Values.toLong(id));
    }

    private static BFRow row(Map<String, Object> link) {
        return new BFRow(rowId((String) link.get("tbill"), (String) link.get("tentry"), link.get("tbillid"), link.get("tid")),
                rowId((String) link.get("sbill"), (String) link.get("sentry"), link.get("sbillid"), link.get("sid")));
    }

    private static BFRowId rowId(String bill, String entry, Object billId, Object rowId) {
        Long id = Values.toLong(rowId == null ? billId : rowId);
        return new BFRowId(EntityMetadataCache.loadTableDefine(bill, entry).getTableId(), Values.toLong(billId), id);
    }

    /** Records a link from a source bill to a target bill (whole bills, no rows), unless it is there already. */
    public static void saveBillLink(String sourceBill, Long sourceBillId, String targetBill, Long targetBillId) {
        for (Map<String, Object> link : links()) {
            if (sourceBill.equals(link.get("sbill")) && Values.toLong(link.get("sbillid")) == sourceBillId
                    && targetBill.equals(link.get("tbill")) && Values.toLong(link.get("tbillid")) == targetBillId) {
                return;
            }
        }
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("sbill", sourceBill);
        link.put("sbillid", sourceBillId);
        link.put("tbill", targetBill);
        link.put("tbillid", targetBillId);
        links().add(link);
        Store.current().changes().add("link " + sourceBill + " #" + sourceBillId + " -> " + targetBill + " #" + targetBillId);
    }

    /** Removes the links from a source bill to the given target bills. */
    public static void deleteBillLinks(String sourceBill, Long sourceBillId, String targetBill, Long[] targetBillIds) {
        links().removeIf(link -> {
            boolean match = sourceBill.equals(link.get("sbill")) && Values.toLong(link.get("sbillid")) == sourceBillId
                    && targetBill.equals(link.get("tbill")) && contains(targetBillIds, link.get("tbillid"));
            if (match) {
                Store.current().changes().add("unlink " + sourceBill + " #" + sourceBillId + " -> " + targetBill + " #" + link.get("tbillid"));
            }
            return match;
        });
    }
}
