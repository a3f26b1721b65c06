// Stand-in for the registry client's tenant settings, set by the application before registering.
package com.taobao.vipserver.client.core;

public class TenantInfo {
    public static volatile String tenantId;
    public static volatile String tenantApp;
    public static volatile String tenantEnv;
    public static volatile String tenantAk;
    public static volatile String tenantSK;
}
