// Stand-in for the host platform (AI platform): the flow engine's cache of a session, kept in the app cache "gai"
// under "<session>.<key>" (the run's "appcache" input).
package kd.ai.gai.core.engine;

import kd.bos.entity.cache.AppCache;

public class FlowCacheData {
    public static String getCache(String sessionId, String key) {
        return AppCache.get("gai").get(sessionId + "." + key, String.class);
    }
}
