package org.springframework.cloud;

import com.turbospaces.cfg.ApplicationProperties;

import java.security.KeyStore;

/**
 * A cloud connector that reads its instance and services from the application's properties, and
 * its certificates into the given key store, when loaded.
 */
public interface SmartCloudConnector extends CloudConnector {
    void load(ApplicationProperties props, KeyStore keyStore) throws Exception;
}
