// Stand-in for the host platform: the cached data of a bill page; the stand-in keeps pages in memory, so release frees nothing.
package kd.bos.entity.cache;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class RedisModelCache {
    private final String pageId;

    public RedisModelCache(IRefrencedataProvider provider, BillEntityType type, String pageId) {
        this.pageId = pageId;
    }

    public void release() {
    }
}
