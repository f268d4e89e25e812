// Stand-in for the host platform: reads the app's registration files (metadata/<id>.json) as metadata.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    /** The metadata id of an entity or form number: here the number itself. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return new kd.bos.metadata.form.FormMetadata(id);
        }
        return new EntityMetadata(id);
    }
}
