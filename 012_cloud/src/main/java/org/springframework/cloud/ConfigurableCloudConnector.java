/*
 * Builds this application's cloud identity and service bindings from application config and
 * environment variables. load runs its steps in a fixed order: instance ids, address and ports,
 * slot, space name and app name, then service bindings from "service.*.uri" config keys and UPS_
 * variables, then CA certificates from CACERT_ variables, which go into the caller's key store.
 * isInMatchingCloud reads the spaceName and appId fields that load sets, so it returns false
 * before load has run. The service list is swapped as a whole for an immutable copy.
 */
package org.springframework.cloud;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.netflix.archaius.api.Config;
import com.turbospaces.cfg.ApplicationConfig;
import com.turbospaces.cfg.ApplicationProperties;
import com.turbospaces.common.PlatformUtil;
import com.turbospaces.common.SSL;
import com.turbospaces.ups.FileServiceInfo;
import com.turbospaces.ups.H2ServiceInfo;
import com.turbospaces.ups.KafkaServiceInfo;
import com.turbospaces.ups.PlainServiceInfo;
import com.turbospaces.ups.RawServiceInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.app.ApplicationInstanceInfo;
import org.springframework.cloud.app.BasicApplicationInstanceInfo;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.common.MysqlServiceInfo;
import org.springframework.cloud.service.common.OracleServiceInfo;
import org.springframework.cloud.service.common.PostgresqlServiceInfo;
import org.springframework.cloud.service.common.RedisServiceInfo;
import org.springframework.cloud.util.StandardUriInfoFactory;
import org.springframework.cloud.util.UriInfo;
import org.springframework.cloud.util.UriInfoFactory;

public class ConfigurableCloudConnector implements SmartCloudConnector {
    public static final String RANDOM = "random";
    /**
     * A UPS_ variable whose name ends in this suffix holds a file path, and the file's UTF-8
     * contents become the binding value; for example, UPS_REDIS_FILE=/run/redis gives id "redis".
     */
    public static final String FILE_SUFFIX = "_FILE";
    public static final String ENV_UPS_PREFIX = "UPS_";
    public static final String ENV_CACERT_PREFIX = "CACERT_";

    public static final String ENV_HOSTNAME = "HOSTNAME";
    public static final String ENV_SPACE_NAME = "SPACE_NAME";
    public static final String INDEX = "INDEX";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Starts as an empty list, so getServiceInfos returns an empty list rather than null before
     * load.
     */
    private final AtomicReference<List<ServiceInfo>> servicesRef = new AtomicReference<>(Lists.newArrayList());
    /**
     * Stays null until load has built it.
     */
    private BasicApplicationInstanceInfo instanceInfo;
    private String spaceName;
    private String appId;
    private String instanceId;

    @Override
    public void load(final ApplicationProperties props, KeyStore keyStore) throws Exception {
        Map<String, Object> cloudProps = new HashMap<>();
        configureInstance(props);
        configureAddress(props, cloudProps);
        configureSlot(props, cloudProps);
        configureSpaceName(props, cloudProps);
        configureAppName(props, cloudProps);
        // Bindings are keyed by id, and environment variables are read after config keys, so
        // UPS_KAFKA replaces a config key "service.kafka.uri".
        servicesRef.set(ImmutableList.copyOf(readServices(props).values()));
        instanceInfo = new BasicApplicationInstanceInfo(instanceId, appId, cloudProps);
        SSL.addCertificates(keyStore, readCerts(props));

        for (ServiceInfo si : getServiceInfos())
            logger.debug("ups('{}')={}", si.getId(), si);
    }

    @Override
    public boolean isInMatchingCloud() {
        // A null or empty value in either field gives false.
        boolean isMatching = StringUtils.isNotEmpty(spaceName) && StringUtils.isNotEmpty(appId);
        logger.info("isMatching(spaceName={}, appId={}) = [{}]", spaceName, appId, isMatching);
        return isMatching;
    }

    @Override
    public ApplicationInstanceInfo getApplicationInstanceInfo() {
        return instanceInfo;
    }

    @Override
    public List<ServiceInfo> getServiceInfos() {
        return servicesRef.get();
    }

    private void configureAddress(ApplicationProperties props, Map<String, Object> cloudProps) {
        ApplicationConfig cfg = props.cfg();

        // Called even when config or HOSTNAME later replaces it.
        String hostname = PlatformUtil.detectIp();

        if (cfg.containsKey("cloud.application.host"))
            hostname = cfg.getString("cloud.application.host");

        // Each port keeps its default unless the key is set. The value "random" in any letter case
        // picks a free TCP port, and any other value is read as an integer.
        int primaryPort = 8089;
        if (cfg.containsKey("cloud.application.port")) {
            if (RANDOM.equalsIgnoreCase(cfg.getString("cloud.application.port")))
                primaryPort = PlatformUtil.findAvailableTcpPort();
            else
                primaryPort = cfg.getInteger("cloud.application.port");
        }

        int secondaryPort = 8091;
        if (cfg.containsKey("cloud.application.secondary-port")) {
            if (RANDOM.equalsIgnoreCase(cfg.getString("cloud.application.secondary-port")))
                secondaryPort = PlatformUtil.findAvailableTcpPort();
            else
                secondaryPort = cfg.getInteger("cloud.application.secondary-port");
        }

        int tertiaryPort = 8093;
        if (cfg.containsKey("cloud.application.tertiary-port")) {
            if (RANDOM.equalsIgnoreCase(cfg.getString("cloud.application.tertiary-port")))
                tertiaryPort = PlatformUtil.findAvailableTcpPort();
            else
                tertiaryPort = cfg.getInteger("cloud.application.tertiary-port");
        }

        // Checked after config, so a non-empty HOSTNAME variable overrides both the config host
        // and the detected IP.
        if (StringUtils.isNotEmpty(System.getenv(ENV_HOSTNAME)))
            hostname = System.getenv(ENV_HOSTNAME);

        addCloudProp("cloud.application.host", hostname, cloudProps);
        addCloudProp("cloud.application.port", primaryPort, cloudProps);
        addCloudProp("cloud.application.secondary-port", secondaryPort, cloudProps);
        addCloudProp("cloud.application.tertiary-port", tertiaryPort, cloudProps);
    }

    /**
     * Precedence is the INDEX variable, then the config value, then "0". The slot is stored as a
     * string, which may be non-numeric.
     */
    private void configureSlot(ApplicationProperties props, Map<String, Object> cloudProps) {
        ApplicationConfig cfg = props.cfg();
        String slot = null;

        if (cfg.containsKey("cloud.application.instance_index")) {
            slot = cfg.getString("cloud.application.instance_index");
            if (RANDOM.equalsIgnoreCase(slot))
                slot = RandomStringUtils.randomAlphanumeric(getClass().getSimpleName().length());
        }

        if (StringUtils.isNotEmpty(System.getenv(INDEX)))
            slot = System.getenv(INDEX);

        // Covers both a missing key and a config value set to an empty string.
        if (StringUtils.isEmpty(slot))
            slot = String.valueOf(0);

        addCloudProp("cloud.application.instance_index", slot, cloudProps);
    }

    private void configureSpaceName(ApplicationProperties props, Map<String, Object> cloudProps) {
        ApplicationConfig cfg = props.cfg();
        // Here config overrides the environment, the reverse of HOSTNAME and INDEX.
        spaceName = System.getenv(ENV_SPACE_NAME);
        if (cfg.containsKey("cloud.application.space_name"))
            spaceName = cfg.getString("cloud.application.space_name");

        // The field is set even when empty or null, but only a non-empty name goes into
        // cloudProps, and isInMatchingCloud then reports false.
        if (StringUtils.isNotEmpty(spaceName))
            addCloudProp("cloud.application.space_name", spaceName, cloudProps);
    }

    private void configureInstance(ApplicationProperties props) {
        ApplicationConfig cfg = props.cfg();
        if (cfg.containsKey("cloud.application.app-id"))
            appId = cfg.getString("cloud.application.app-id");
        // A fresh random id on every load call, so reloading changes the instance identity.
        instanceId = UUID.randomUUID().toString();
    }

    private void configureAppName(ApplicationProperties props, Map<String, Object> cloudProps) {
        ApplicationConfig cfg = props.cfg();
        if (cfg.containsKey("cloud.application.name")) {
            String appName = cfg.getString("cloud.application.name");
            addCloudProp("cloud.application.name", appName, cloudProps);
        }
    }

    /**
     * Config keys are relative to the "service" prefix, so "service.kafka.uri" arrives as
     * "kafka.uri" and yields id "kafka". Environment entries are processed second and overwrite
     * equal ids.
     */
    protected Map<String, ServiceInfo> readServices(final ApplicationProperties props) throws Exception {
        Map<String, ServiceInfo> map = Maps.newHashMap();
        ApplicationConfig cfg = props.cfg();
        Config prefixedView = cfg.getPrefixedView("service");
        for (Iterator<String> it = prefixedView.getKeys(); it.hasNext();) {
            String key = it.next();
            int idx = key.indexOf(".uri");
            // idx > 0 skips keys that begin with ".uri" and so have an empty id. indexOf takes the
            // first match, so "db.uri.extra" also yields "db".
            if (idx > 0) {
                String serviceId = key.substring(0, idx);
                String value = prefixedView.getRawProperty(key).toString();
                addServiceInfo(serviceId, value, map);
            }
        }

        // parse environment properties in key=val pairs
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            if (entry.getKey().startsWith(ENV_UPS_PREFIX)) {
                String key = entry.getKey();
                String value = entry.getValue();
                // UPS_KAFKA gives "kafka", and UPS_POSTGRES-APP gives "postgres-app", matching the
                // cases in addServiceInfo.
                String id = key.substring(ENV_UPS_PREFIX.length()).trim().toLowerCase();
                // The suffix test uses the original upper-case name, so only "_FILE" matches, not
                // "_file".
                if (key.endsWith(FILE_SUFFIX)) {
                    File f = new File(value);
                    byte[] encoded = Files.readAllBytes(f.toPath());
                    value = new String(encoded, StandardCharsets.UTF_8);
                    // Strips five characters from the lowercased id: "redis_file" becomes "redis".
                    id = id.substring(0, id.length() - FILE_SUFFIX.length());
                    logger.debug("secret={} has been loaded from={} ...", id, f);
                }
                addServiceInfo(id, value, map);
            }
        }
        return map;
    }

    /**
     * Each CACERT_ variable names a PEM file. Only its first PEM object is read, cast to a
     * certificate holder, then re-encoded and parsed by the JCA X.509 factory. Order follows the
     * environment map's iteration order.
     */
    protected Collection<Certificate> readCerts(final ApplicationProperties props) throws Exception {
        Collection<Certificate> cacerts = Lists.newLinkedList();
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            if (entry.getKey().startsWith(ENV_CACERT_PREFIX)) {
                File pem = new File(entry.getValue());
                byte[] bytes = Files.readAllBytes(pem.toPath());
                String raw = new String(bytes, StandardCharsets.UTF_8);

                try (StringReader reader = new StringReader(raw); PEMParser parser = new PEMParser(reader)) {
                    X509CertificateHolder certHolder = (X509CertificateHolder) parser.readObject();

                    try (ByteArrayInputStream io = new ByteArrayInputStream(certHolder.getEncoded())) {
                        CertificateFactory fact = CertificateFactory.getInstance("X.509");
                        cacerts.add(fact.generateCertificate(io));
                    }
                }
            }
        }

        return cacerts;
    }

    protected void addServiceInfo(String id, String value, Map<String, ServiceInfo> services) {
        switch (id) {
            case "cfg":
                services.put(id, new PlainServiceInfo(id, value));
                break;
            case "sentry":
            case "influx":
            case "jaeger":
                services.put(id, new PlainServiceInfo(id, value));
                break;
            case "redis":
                services.put(id, new RedisServiceInfo(id, value));
                break;
            case "locust":
                services.put(id, new PlainServiceInfo(id, value));
                break;
            case "kafka":
                services.put(id, new KafkaServiceInfo(id, value));
                break;
            case "elastic-search":
                services.put(id, new PlainServiceInfo(id, value));
                break;
            case "postgres-owner":
            case "postgres-app":
                services.put(id, new PostgresqlServiceInfo(id, value));
                break;
            case "h2-owner":
            case "h2-app":
                services.put(id, new H2ServiceInfo(id, value));
                break;
            default: {
                // Stored before parsing, so the raw entry remains whenever parsing throws or no
                // scheme is found. getBytes uses the platform default charset.
                services.put(id, new RawServiceInfo(id, value.getBytes()));
                try {
                    UriInfoFactory uriFactory = new StandardUriInfoFactory();
                    UriInfo uriInfo = uriFactory.createUri(value);
                    String scheme = uriInfo.getScheme();
                    if (StringUtils.isNotEmpty(scheme))
                        switch (scheme) {
                            case "oracle":
                                services.put(id, new OracleServiceInfo(id, value));
                                break;
                            case "postgres":
                                services.put(id, new PostgresqlServiceInfo(id, value));
                                break;
                            case "mysql":
                                services.put(id, new MysqlServiceInfo(id, value));
                                break;
                            case "redis":
                                services.put(id, new RedisServiceInfo(id, value));
                                break;
                            case "kafka":
                                services.put(id, new KafkaServiceInfo(id, value));
                                break;
                            case "file":
                                services.put(id, new FileServiceInfo(id, value));
                                break;
                            case "http":
                            case "https":
                                services.put(id, new PlainServiceInfo(id, value));
                                break;
                            default:
                                // Thrown only so the catch below handles it, leaving the raw entry
                                // in place.
                                throw new IllegalArgumentException("unknown schema: " + scheme);
                        }
                } catch (IllegalArgumentException err) {
                    logger.trace(err.getMessage(), err);
                }
            }
        }
    }

    protected void addCloudProp(String key, Object value, Map<String, Object> props) {
        logger.debug("adding {}={}", key, value);
        // A null value throws NullPointerException, which aborts load.
        props.put(key, Objects.requireNonNull(value));
    }
}
