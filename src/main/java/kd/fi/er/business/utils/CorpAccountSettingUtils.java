package kd.fi.er.business.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.SupplierServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates the employees' corporate trip accounts (a main account with its sub-accounts) at a travel supplier.
 */
public class CorpAccountSettingUtils {

    /** The action cache key under which the settings form leaves the supplier it works for. */
    private static final String SERVER_KEY = "kd.fi.er.formplugin.trip.base.CorpAccountSettingEdit.afterDoOperation.server";

    /**
     * Asks the supplier (left in the action cache by the settings form) to create the sub-account of each chosen
     * row under its main account; a created row gets its generation time. A row without a main or sub-account
     * name (TripBiz keeps its own sub-account name), or one the supplier refuses, is reported. Returns the
     * summary shown to the user.
     */
    @SuppressWarnings("unchecked")
    public static String generateCorpAccount(List<DynamicObject> subAccounts, List<Integer> selectRows,
                                             DynamicObjectCollection subAccountEntry, Boolean fromSchedule) {
        Object serverValue = ActionLocalCache.get().get(SERVER_KEY);
        String server = serverValue == null ? "" : serverValue.toString();
        String subField = "TripBiz".equals(server) ? "tripbizsubaccountname" : "subaccountname";
        int created = 0;
        List<String> failures = new ArrayList<>();
        for (int i = 0; i < subAccounts.size(); i++) {
            DynamicObject row = subAccounts.get(i);
            int rowNo = (i < selectRows.size() ? selectRows.get(i) : subAccountEntry.indexOf(row)) + 1;
            String main = row.getString("mainaccountname");
            String sub = row.getString(subField);
            if (StringUtils.isBlank(main) || StringUtils.isBlank(sub)) {
                failures.add(String.format(ResManager.loadKDString("第%s行：主账户名或子账户名为空。",
                        "CorpAccountSettingUtils_0", "fi-er-business"), rowNo));
                continue;
            }
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("mainaccountname", main);
            request.put("subaccountname", sub);
            Object answer = SupplierServer.call(server, "CorpAccount_Create", request);
            Map<String, Object> reply = answer instanceof Map ? (Map<String, Object>) answer : null;
            if (reply == null || !Boolean.TRUE.equals(reply.get("success"))) {
                Object message = reply == null ? null : reply.get("message");
                failures.add(String.format(ResManager.loadKDString("第%1$s行：%2$s", "CorpAccountSettingUtils_1",
                        "fi-er-business"), rowNo, message == null
                        ? ResManager.loadKDString("服务商未响应。", "CorpAccountSettingUtils_2", "fi-er-business") : message));
                continue;
            }
            Date now = new Date();
            row.set("generatetime", now);
            row.set("generatetimestr", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            created++;
        }
        String summary = String.format(ResManager.loadKDString("子账户生成完成：成功%1$s条，失败%2$s条。",
                "CorpAccountSettingUtils_3", "fi-er-business"), created, failures.size());
        return failures.isEmpty() ? summary : summary + String.join("", failures);
    }
}
