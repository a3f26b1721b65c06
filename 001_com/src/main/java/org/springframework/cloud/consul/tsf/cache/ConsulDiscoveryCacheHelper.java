/*
 * Static helpers that save an object as pretty-printed JSON to a file path and read it back into a
 * given class with Jackson. Failures are logged and swallowed, so save returns silently and load
 * returns null, which callers must treat as "no cache".
 */
package org.springframework.cloud.consul.tsf.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsulDiscoveryCacheHelper {

    private static final Logger log = LoggerFactory.getLogger(ConsulDiscoveryCacheHelper.class);


    public static void saveCacheJson(String filename, Object obj) {
        File file = new File(filename);
        // Parent directories are created only when both the file and its parent are missing; if
        // mkdirs fails, nothing is written.
        if (!file.exists() && file.getParentFile() != null && !file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                log.debug("save discovery cache file error, failed to create directory: {}, filename: {}", file.getParent(), filename);
                return;
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // writeValue replaces the whole file content, so stale cache data is not merged.
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, obj);
        } catch (Exception ex) {
            // The exception is the last argument without a placeholder, so SLF4J logs its stack
            // trace, at debug level only.
            log.debug("save discovery cache file error, filename: {}, obj: {}, exception: ", filename, obj, ex);
        }
    }


    public static <T> T loadCacheJson(String filename, Class<T> tClass) {
        File file = new File(filename);
        if (file == null || !file.exists()) {
            // A missing file is the normal first-run case, hence only debug logging.
            log.debug("load discovery cache file not exists, filename: {}", filename);
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(file, tClass);
        } catch (Exception ex) {
            // Unreadable or mismatched JSON is logged at warn and falls through to return null.
            log.warn("load discovery cache file error, filename: {}, tClass: {}, exception: ", filename, tClass, ex);
        }
        return null;
    }
}
