/*
 * Chooses the InvoiceImportExecutor that writes imported invoices into a bill. It maps the
 * ClientType to the configuration's "1"/"0" code and asks ImportConfigService for plugin entries.
 * The first entry's version then picks either a v3 adapter over an InvoiceWriteService or a v2
 * adapter over all entries. With no configuration, or when the lookup or the executor creation
 * fails, it falls back to InvoiceWriteRegistry by bill, mode and client type, and it throws
 * IllegalArgumentException if nothing is registered there. A shared instance comes from
 * getInstance, and the public constructor lets another config service be supplied.
 */
package kd.fi.er.formplugin.invoicecloud.unified;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ClientType;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ImportMode;
import kd.fi.er.formplugin.invoicecloud.v3.writer.InvoiceWriteKey;
import kd.fi.er.formplugin.invoicecloud.v3.writer.InvoiceWriteRegistry;
import kd.fi.er.formplugin.invoicecloud.v3.writer.InvoiceWriteService;

public class ImportRouter {

    private static final Log logger = LogFactory.getLog(ImportRouter.class);

    private static final String VERSION_V2 = "0";
    private static final String VERSION_V3 = "1";
    // 配置记录中 clienttype="1" 表示 PC 端，"0" 表示移动端
    private static final String CLIENT_TYPE_PC = "1";
    private static final String CLIENT_TYPE_MOB = "0";

    private final ImportConfigService configService;

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call.
     */
    private static class Holder {
        private static final ImportRouter INSTANCE = new ImportRouter(new ImportConfigService());
    }

    public ImportRouter(ImportConfigService configService) {
        if (configService == null) {
            throw new IllegalArgumentException("configService must not be null");
        }
        this.configService = configService;
    }

    public static ImportRouter getInstance() {
        return Holder.INSTANCE;
    }

    public InvoiceImportExecutor route(String entityId, ImportMode importMode,
                                       ClientType clientType, Long bizItemId) {
        // Checked before the try, so this error reaches the caller without a registry fallback.
        if (entityId == null || entityId.isEmpty()) {
            throw new IllegalArgumentException("ImportRouter: entityId must not be null or empty");
        }

        try {

            String clientTypeStr = convertClientType(clientType);
            List<ImportConfigEntry> entries = configService.findConfig(
                    entityId, importMode, clientTypeStr, bizItemId);

            if (!entries.isEmpty()) {
                return createExecutorFromConfigEntries(entries, entityId, importMode, clientType);
            }

            return fallbackToRegistry(entityId, importMode, clientType, bizItemId);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            logger.error("ImportRouter: failed to query config for entityId={}, importMode={}, "
                            + "clientType={}, bizItemId={}, falling back to registry",
                    entityId, importMode, clientType, bizItemId, e);
            return fallbackToRegistry(entityId, importMode, clientType, bizItemId);
        }
    }

    /**
     * Builds a full executor only to read its version, so it can throw, or instantiate a writer,
     * just as route does.
     */
    public String queryVersion(String entityId, ImportMode importMode,
                               ClientType clientType, Long bizItemId) {
        return route(entityId, importMode, clientType, bizItemId).getVersion();
    }

    private InvoiceImportExecutor createExecutorFromConfigEntries(List<ImportConfigEntry> entries,
                                                                   String entityId,
                                                                   ImportMode importMode,
                                                                   ClientType clientType) {
        // Only the first entry's version counts; a v3 result uses only that entry, while v2
        // receives every entry.
        String version = entries.get(0).getVersion();

        if (VERSION_V3.equals(version)) {
            return createV3Executor(entries.get(0), entityId, importMode, clientType);
        }

        return new V2ExecutorAdapter(entries, entityId);
    }

    private InvoiceImportExecutor createV3Executor(ImportConfigEntry entry, String entityId,
                                                    ImportMode importMode, ClientType clientType) {
        InvoiceWriteKey key = new InvoiceWriteKey(entityId, importMode, clientType);

        // A registered service takes precedence over the class named in the configuration.
        if (InvoiceWriteRegistry.isRegistered(key)) {
            InvoiceWriteService writeService = InvoiceWriteRegistry.getService(key);
            return new V3ExecutorAdapter(writeService);
        }

        InvoiceWriteService writeService = createWriteServiceByReflection(entry);
        return new V3ExecutorAdapter(writeService);
    }

    /**
     * The named class must implement InvoiceWriteService and have a no-argument constructor; any
     * failure becomes an IllegalStateException.
     */
    private InvoiceWriteService createWriteServiceByReflection(ImportConfigEntry entry) {

        String writeServiceClassName = entry.getPluginClassName();
        try {
            Class<?> clazz = Class.forName(writeServiceClassName);
            if (!InvoiceWriteService.class.isAssignableFrom(clazz)) {
                throw new IllegalStateException("ImportRouter: class " + writeServiceClassName
                        + " does not implement InvoiceWriteService");
            }
            return (InvoiceWriteService) clazz.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(
                    "ImportRouter: InvoiceWriteService class not found: " + writeServiceClassName, e);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "ImportRouter: failed to instantiate InvoiceWriteService: " + writeServiceClassName, e);
        }
    }

    private InvoiceImportExecutor fallbackToRegistry(String entityId, ImportMode importMode,
                                                      ClientType clientType, Long bizItemId) {
        // The registry key has no business item, so every business item falls back to the same
        // service; bizItemId appears only in the error message.
        InvoiceWriteKey key = new InvoiceWriteKey(entityId, importMode, clientType);
        if (InvoiceWriteRegistry.isRegistered(key)) {
            InvoiceWriteService writeService = InvoiceWriteRegistry.getService(key);
            return new V3ExecutorAdapter(writeService);
        }

        throw new IllegalArgumentException("ImportRouter: no matching executor found for entityId="
                + entityId + ", importMode=" + importMode + ", clientType=" + clientType
                + ", bizItemId=" + bizItemId);
    }

    /**
     * PC gives "1", MOB gives "0", and null or any other value gives null.
     */
    private String convertClientType(ClientType clientType) {
        if (clientType == null) {
            return null;
        }
        switch (clientType) {
            case PC:
                return CLIENT_TYPE_PC;
            case MOB:
                return CLIENT_TYPE_MOB;
            default:
                return null;
        }
    }
}
