/*
 * Resolves VIPServer settings from Spring properties through @Value, each with a default except
 * server.port, and derives some values in its getters rather than at injection. The local IP is
 * looked up once per class load, and after injection init() uses it as the registration IP when
 * none was configured. Read values through the getters, since the raw dom and port fields hold
 * unresolved fallbacks.
 */
package org.springframework.cloud.aliware.vipclient;

import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.vipserver.client.utils.NetUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * Load client configs from:
 * env/System properties/config file in classpath with below order:
 * env/System properties will override config file.
 */
public class VipserverClientConfigBean implements VipserverClientConfig {
    private static Logger logger = LoggerFactory.getLogger(VipserverClientConfigBean.class);
    private static String localIp = "";

    static {
        // get local ip address
        try {
            // Shared by every instance; if the lookup throws, the error is logged and localIp
            // keeps its initial value.
            localIp = NetUtils.localIP();
        } catch (Exception e) {
            logger.error("", "get local ip failed", e);
        }
    }

    @Value("${address.server.domain:}")
    private String jmenvDomain;

    @Value("${address.server.port:8080}")
    private int jmenvPort;

    /* registration config */
    @Value("${vipserver.register.doms:}")
    private String registerDoms;

    @Value("${spring.application.name:}")
    private String appName;

    /**
     * Nested placeholder: vipserver.register.enabled wins, else
     * eureka.client.register-with-eureka, else true.
     */
    @Value("${vipserver.register.enabled:${eureka.client.register-with-eureka:true}}")
    private boolean registerEnabled;

    @Value("${vipserver.register.token:}")
    private String registerToken;

    @Value("${vipserver.register.ip:}")
    private String registerIp;

    /**
     * -1 marks the port as unset so getRegisterPort can fall back to server.port.
     */
    @Value("${vipserver.register.port:-1}")
    private int registerPort;

    /**
     * Unlike the other settings, this placeholder gives no default value.
     */
    @Value("${server.port}")
    private int serverPort;

    @Value("${vipserver.register.cluster:DEFAULT}")
    private String registerCluster;

    @Value("${vipserver.register.weight:1}")
    private float registerWeight;

    @Value("${tenant.id:}")
    private String tenantId;

    @Value("${project.name:unknown}")
    private String app;

    @Value("${env.id:DEFAULT}")
    private String env;

    @Value("${spas.identity:}")
    private String spasIdentity;

    @PostConstruct
    public void init() {
        // Runs after field injection, so an explicit vipserver.register.ip is kept and only an
        // empty one takes the local IP.
        if (StringUtils.isEmpty(registerIp)) {
            registerIp = localIp;
        }
    }

    @Override
    public String getJmenv() {
        // An empty domain yields an empty string; otherwise domain and port are joined, e.g.
        // domain d with no port set gives "d:8080".
        if (StringUtils.isEmpty(jmenvDomain)) {
            return "";
        }
        return jmenvDomain + ":" + jmenvPort;
    }

    @Override
    public String getRegisterDoms() {
        // Falls back to spring.application.name, so by default the service registers under its
        // application name.
        return StringUtils.isEmpty(registerDoms) ? appName : registerDoms;
    }

    @Override

    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    @Override
    public String getRegisterToken() {
        return registerToken;
    }

    @Override
    public String getRegisterIp() {
        return registerIp;
    }

    @Override
    public int getRegisterPort() {
        // E.g. no vipserver.register.port and server.port 8080 gives 8080, while
        // vipserver.register.port 9000 gives 9000.
        return registerPort == -1 ? serverPort : registerPort;
    }

    @Override
    public String getRegisterCluster() {
        return registerCluster;
    }

    @Override
    public float getRegisterWeight() {
        return registerWeight;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String getApp() {
        return app;
    }

    @Override
    public String getEnv() {
        return env;
    }

    @Override
    public String getSpasIdentity() {
        return spasIdentity;
    }

    @Override
    public String summary() {
        // Comma-joined in a fixed order through the getters, so the logged dom and port are the
        // resolved values, not the raw fields.
        return this.isRegisterEnabled() + ", "
                + this.getRegisterDoms() + ", "
                + this.getRegisterIp() + ", "
                + this.getRegisterPort() + ", "
                + this.getRegisterCluster() + ", "
                + this.getRegisterWeight() + ", "
                + this.getTenantId() + ", "
                + this.getApp() + ", "
                + this.getEnv() + ", "
                + this.getSpasIdentity();
    }
}
