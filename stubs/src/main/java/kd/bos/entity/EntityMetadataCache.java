// Stand-in for the host platform: entity metadata; here the tables of bills and their entries.
package kd.bos.entity;

public class EntityMetadataCache {
    /** The table of a bill's header (entry null or the bill itself) or of one of its entries. */
    public static TableDefine loadTableDefine(String entity, String entryKey) {
        String table = entryKey == null || entryKey.equals(entity) ? entity : entity + "." + entryKey;
        return new TableDefine(table, (long) (table.hashCode() & 0x7fffffff));
    }

    /** An entity's type, from its registration. */
    public static MainEntityType getDataEntityType(String entity) {
        return host.Meta.type(entity);
    }
}
