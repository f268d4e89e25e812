// Stand-in for the host platform: entity types from the app's registration files.
package kd.bos.servicehelper;

import host.Meta;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
