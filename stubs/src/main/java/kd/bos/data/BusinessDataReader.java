// Stand-in for the host platform: reading of data entities; references here are loaded when they are set.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {
    /** Loads the referenced basedata of the entities: the stand-in holds them loaded already. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
