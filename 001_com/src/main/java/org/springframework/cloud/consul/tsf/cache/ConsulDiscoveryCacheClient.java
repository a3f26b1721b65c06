package org.springframework.cloud.consul.tsf.cache;

import java.io.File;

/**
 * Disk cache of discovery responses: one JSON file per key (service id, or "nid.serviceId") under
 * the cache directory. A missing or unreadable entry loads as null.
 */
public class ConsulDiscoveryCacheClient {

    private final String cacheDir;

    public ConsulDiscoveryCacheClient(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void saveCache(String key, Object value) {
        ConsulDiscoveryCacheHelper.saveCacheJson(getFilename(key), value);
    }

    public <T> T loadCache(String key, Class<T> tClass) {
        return ConsulDiscoveryCacheHelper.loadCacheJson(getFilename(key), tClass);
    }

    private String getFilename(String key) {
        return cacheDir + File.separator + key + ".json";
    }
}
