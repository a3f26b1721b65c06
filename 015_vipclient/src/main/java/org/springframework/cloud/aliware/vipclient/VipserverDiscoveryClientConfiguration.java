/*
 * Ties VIPServer registration to the Spring lifecycle: start() pushes tenant settings into system
 * properties and TenantInfo's static fields, optionally loads access keys from the spasIdentity
 * properties file, registers the instance under each configured dom, then publishes an
 * InstanceRegisteredEvent carrying the config. stop() de-registers the same doms with the same IP,
 * port and cluster getters. The running flag links the two, since the container consults isRunning
 * to decide whether stop is needed. The injected config is queried afresh at each step rather than
 * cached.
 */
package org.springframework.cloud.aliware.vipclient;

import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.vipserver.client.core.TenantInfo;
import com.taobao.vipserver.client.core.VIPClient;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.util.StringUtils;

/**
 * Register self as VIPServer client while boot-strapping
 */
@ConditionalOnProperty(value = "vipserver.client.enabled", matchIfMissing = true)
public class VipserverDiscoveryClientConfiguration implements SmartLifecycle {
    private static Logger logger = LoggerFactory
            .getLogger(VipserverDiscoveryClientConfiguration.class);
    /**
     * Set true only at the end of start() and false at the end of stop(); isRunning reports it.
     */
    private AtomicBoolean running = new AtomicBoolean(false);


    @Autowired
    private VipserverClientConfig clientConfig;

    @Autowired
    private ApplicationContext context;


    @Override

    public boolean isAutoStartup() {
        // True, so the container calls start() by itself once the context is refreshed.
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        // The container's shutdown waits for this callback, so it runs only after de-registration
        // has finished.
        callback.run();
    }

    @Override
    public void start() {
        logger.info("Registering to VIPServer with config:" + clientConfig.summary());

        // vipserver env address
        System.setProperty("com.alibaba.vipserver.jmenv", clientConfig.getJmenv());
        System.setProperty("com.alibaba.vipserver.tenant.id", clientConfig.getTenantId());
        System.setProperty("com.alibaba.vipserver.tenant.app", clientConfig.getApp());
        System.setProperty("com.alibaba.vipserver.tenant.env", clientConfig.getEnv());

        // The same tenant values also go into TenantInfo's static fields, which are process-wide
        // like the system properties.
        TenantInfo.tenantId = clientConfig.getTenantId();
        TenantInfo.tenantApp = clientConfig.getApp();
        TenantInfo.tenantEnv = clientConfig.getEnv();

        if (!StringUtils.isEmpty(clientConfig.getSpasIdentity())) {
            Properties prop = new Properties();
            // The spasIdentity value is a file path, read as Java properties with accessKey and
            // secretKey entries.
            try (FileInputStream in = new FileInputStream(clientConfig.getSpasIdentity())) {
                prop.load(in);
                // A missing key makes getProperty return null and System.setProperty throw, which
                // the catch below logs just like an unreadable file.
                System.setProperty("com.alibaba.vipserver.tenant.ak", prop.getProperty("accessKey"));
                System.setProperty("com.alibaba.vipserver.tenant.sk", prop.getProperty("secretKey"));
                TenantInfo.tenantAk = prop.getProperty("accessKey");
                TenantInfo.tenantSK = prop.getProperty("secretKey");
            } catch (Exception e) {
                logger.error("", "load ak failed from " + clientConfig.getSpasIdentity(), e);
            }
        }

        // do registration
        if (!clientConfig.isRegisterEnabled()) {
            // Either skip path still reaches the event and the running flag below.
            logger.info("Registration is disabled...");
        } else if (StringUtils.isEmpty(clientConfig.getRegisterDoms())) {
            logger.info("No dom to register for client...");
        } else {
            // Entries are trimmed, so "a, b" registers "b". A failure on one dom is logged
            // and the remaining doms are still tried.
            for (String dom : clientConfig.getRegisterDoms().split(",")) {
                try {
                    VIPClient.regDom(dom.trim(), clientConfig.getRegisterIp()
                            , clientConfig.getRegisterPort()
                            , clientConfig.getRegisterWeight()
                            , clientConfig.getRegisterCluster());
                } catch (Exception e) {
                    logger.error("ERR_VIPSERVER_REGISTER"
                            , "register failed..." + clientConfig.summary()
                            , e);
                }
            }
        }

        // send registered event
        context.publishEvent(new InstanceRegisteredEvent<>(this, clientConfig));

        running.set(true);
        logger.info("Registration to VIPServer finished.");
    }

    @Override
    public void stop() {
        logger.info("De-registering from VIPServer now...");
        // Each dom registered in start() is de-registered on its own.
        // This also runs when registration was disabled.
        if (StringUtils.isEmpty(clientConfig.getRegisterDoms())) {
            logger.info("No dom to de-register for client...");
        } else for (String dom : clientConfig.getRegisterDoms().split(",")) {
            try {
                // Uses the same IP, port and cluster getters that regDom was given in start().
                VIPClient.deRegDom(dom.trim()
                        , clientConfig.getRegisterIp()
                        , clientConfig.getRegisterPort()
                        , clientConfig.getRegisterCluster());
            } catch (Exception e) {
                logger.error("ERR_VIPSERVER_DEREGISTER"
                        , "de-register failed..." + clientConfig.summary()
                        , e);
            }
        }
        // Cleared even when some de-registrations failed; those errors are only logged.
        running.set(false);
        logger.info("De-registration finished.");
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public int getPhase() {
        // Phase 0 places it among ordinary lifecycle beans: started after lower phases and stopped
        // before them.
        return 0;
    }

}
