/*
 * Read-only view of VIPServer address, registration and tenant settings; the lifecycle bean reads
 * it to set properties, register doms and log summary().
 */
package org.springframework.cloud.aliware.vipclient;

public interface VipserverClientConfig {
    String getJmenv();
    
    String getRegisterDoms();

    String getRegisterToken();

    boolean isRegisterEnabled();

    String getRegisterIp();

    int getRegisterPort();

    String getRegisterCluster();

    float getRegisterWeight();

    String getTenantId();

    String getApp();

    String getEnv();

    String getSpasIdentity();

    String summary();
}
