/*
 * Finds the import plugin configuration for a bill. It loads enabled er_invoicepginfo records
 * matching the bill group number, business item and client type through the cached loader, then
 * turns the enabled pluginentry rows of the first record that has any into ImportConfigEntry
 * objects. Each entry's version is reduced to "0" or "1". The service keeps no state between
 * calls, and every miss ends in an empty list rather than null.
 */
package kd.fi.er.formplugin.invoicecloud.unified;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ImportMode;

/**
 * 导入服务配置查询服务。
 * <p>
 * 查询 er_invoicepginfo 单据体获取 pluginversion 版本号和 pluginentry 插件配置。
 */
public class ImportConfigService {

    private static final Log logger = LogFactory.getLog(ImportConfigService.class);

    /**
     * The only two version codes callers receive; ImportRouter compares against the same strings.
     */
    private static final String VERSION_V2 = "0";
    private static final String VERSION_V3 = "1";

    /**
     * Header and pluginentry fields loaded for each record; resolvePluginEntries reads the
     * pluginentry ones, so a new field read there belongs in this list too.
     */
    private static final String SELECT_FIELDS = "id,number,bizitem,billgroup,clienttype,enable,"
            + "pluginentry.invoicepluginpath,pluginentry.pluginenable,pluginentry.pluginversion,"
            + "pluginentry.invoketype,pluginentry.invokemethod,pluginentry.invoiceclicksign";

    /**
     * Always returns a list, empty when nothing matches, because the router calls isEmpty on it.
     */
    public List<ImportConfigEntry> findConfig(String entityId, ImportMode importMode,
                                              String clientType, Long bizItemId) {
        return queryFromDatabase(entityId, clientType, bizItemId);
    }

    /**
     * 从数据库查询配置。
     */
    private List<ImportConfigEntry> queryFromDatabase(String entityId, String clientType,
                                                      Long bizItemId) {
        QFilter filter = new QFilter("billgroup.number", "=", entityId);
        // A null business item matches only records whose bizitem is 0, and a given id matches
        // only that id; no second lookup against 0 is made when the given id has no record.
        if (bizItemId != null) {
            filter.and("bizitem", "=", bizItemId);
        } else {
            filter.and("bizitem", "=", 0L);
        }
        filter.and("clienttype", "=", clientType);
        filter.and("enable", "=", "1");

        Map<Object, DynamicObject> pgInfoMap = BusinessDataServiceHelper.loadFromCache(
                "er_invoicepginfo", SELECT_FIELDS, new QFilter[]{filter});

        if (pgInfoMap == null || pgInfoMap.isEmpty()) {
            return Collections.emptyList();
        }

        // When several records match, the map's iteration order decides which is used: the first
        // whose entries yield at least one enabled plugin wins, and the rest are ignored.
        for (DynamicObject pgInfo : pgInfoMap.values()) {
            List<ImportConfigEntry> entries = resolvePluginEntries(pgInfo, entityId, clientType, bizItemId);
            if (!entries.isEmpty()) {
                return entries;
            }
        }

        return Collections.emptyList();
    }

    /**
     * 从 pluginentry 中解析出所有启用的插件条目。
     */
    private List<ImportConfigEntry> resolvePluginEntries(DynamicObject pgInfo, String entityId,
                                                         String clientType, Long bizItemId) {
        DynamicObjectCollection pluginEntries = pgInfo.getDynamicObjectCollection("pluginentry");
        if (pluginEntries == null || pluginEntries.isEmpty()) {
            return Collections.emptyList();
        }

        List<ImportConfigEntry> result = new ArrayList<>(pluginEntries.size());
        for (DynamicObject entry : pluginEntries) {
            // Disabled rows and rows without a plugin class path are dropped; a path made only of
            // spaces is not empty and is kept.
            if (!entry.getBoolean("pluginenable")) {
                continue;
            }
            String pluginPath = entry.getString("invoicepluginpath");
            if (pluginPath == null || pluginPath.isEmpty()) {
                continue;
            }

            ImportConfigEntry configEntry = new ImportConfigEntry();
            configEntry.setPluginClassName(pluginPath);
            configEntry.setVersion(normalizeVersion(entry.getString("pluginversion")));
            configEntry.setInvokeType(entry.getString("invoketype"));
            configEntry.setInvokeMethod(entry.getString("invokemethod"));
            configEntry.setInvoiceClickSign(entry.getString("invoiceclicksign"));
            configEntry.setEntityId(entityId);
            configEntry.setClientType(clientType);
            configEntry.setBizItemId(bizItemId);
            // Always true, since disabled rows were skipped above.
            configEntry.setEnabled(true);
            result.add(configEntry);
        }
        return result;
    }

    /**
     * 规范化版本号：只接受 "0"（v2）和 "1"（v3），其他值 fallback 到 v2。
     */
    private String normalizeVersion(String rawVersion) {
        // Null or empty gives "0"; otherwise the value is trimmed, so " 1 " gives "1", and any
        // other value, such as "2", is logged and gives "0".
        if (rawVersion == null || rawVersion.isEmpty()) {
            return VERSION_V2;  // 默认 v2
        }
        String trimmed = rawVersion.trim();
        if (VERSION_V2.equals(trimmed)) {
            return VERSION_V2;
        }
        if (VERSION_V3.equals(trimmed)) {
            return VERSION_V3;
        }
        logger.warn("ImportConfigService: invalid pluginversion [{}], defaulting to v2", rawVersion);
        return VERSION_V2;
    }
}
