/*
 * Supplies Ribbon with the server list for one Consul service. The service id is the Ribbon client
 * name, set in initWithNiwsConfig, so that call must come before any list request: the id forms
 * the request path and the cache key. The application context must also be set first, because the
 * raw client is fetched from it on every lookup. Initial and updated lists both use the same
 * two-step lookup: the default namespace first, then nid=common when that gives no servers. Each
 * attempt saves a 200 reply to the cache, falls back to the cache when the request throws, and
 * maps entries to ConsulServer with a zone taken from metadata.
 */
package org.springframework.cloud.consul.discovery;

import com.ecwid.consul.ConsulException;
import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.model.HealthService;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractServerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.consul.tsf.cache.ConsulDiscoveryCacheClient;
import org.springframework.cloud.consul.tsf.cache.ConsulDiscoveryCacheRawResponse;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

public class ConsulServerList extends AbstractServerList<ConsulServer>
        implements ApplicationContextAware {

    private Logger logger = LoggerFactory.getLogger(ConsulServerList.class);

    private final ConsulDiscoveryProperties properties;

    private final ConsulClient client;

    /**
     * Null until initWithNiwsConfig runs; getTag, getDatacenter and the request path all depend on
     * it.
     */
    private String serviceId;

    /**
     * Injected by Spring; getServers reads the raw client and Consul properties from it on each
     * call.
     */
    private ApplicationContext applicationContext;

    private final ConsulDiscoveryCacheClient cacheClient;

    public ConsulServerList(ConsulClient client,
                            ConsulDiscoveryProperties properties, ConsulDiscoveryCacheClient cacheClient) {
        this.client = client;
        this.properties = properties;
        this.cacheClient = cacheClient;
    }

    protected ConsulClient getClient() {
        return client;
    }

    protected ConsulDiscoveryProperties getProperties() {
        return properties;
    }

    protected String getServiceId() {
        return serviceId;
    }


    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        this.serviceId = clientConfig.getClientName();
    }

    @Override
    public List<ConsulServer> getInitialListOfServers() {
        return getServers();
    }

    @Override
    public List<ConsulServer> getUpdatedListOfServers() {
        return getServers();
    }

    private List<ConsulServer> getServers() {
        // A null or empty default-namespace list triggers the nid=common attempt, whose result is
        // returned as is. An exception from the first attempt propagates, so the second is
        // skipped.
        List<ConsulServer> defaultServerList = getServers(false);
        if (null != defaultServerList && defaultServerList.size() > 0) {
            return defaultServerList;
        }
        return getServers(true);
    }

    private List<ConsulServer> getServers(boolean enableShareNamespace) {
        try {
            ConsulRawClient consulRawClient = applicationContext.getBean(ConsulRawClient.class);
            if (null == consulRawClient) {
                ConsulProperties consulProperties = applicationContext.getBean(ConsulProperties.class);
                consulRawClient = new ConsulRawClient(consulProperties.getHost(), consulProperties.getPort());
            }
            // The tag and datacenter are resolved per service from the properties, so each
            // ConsulServerList can filter differently.
            String tag = getTag();
            String token = properties.getAclToken();
            boolean onlyPassing = properties.isQueryPassing();
            SingleUrlParameters tokenParameters = token != null ? new SingleUrlParameters("token", token) : null;
            SingleUrlParameters tagParameters = tag != null ? new SingleUrlParameters("tag", tag) : null;
            SingleUrlParameters passingParameters = onlyPassing ? new SingleUrlParameters("passing") : null;
            SingleUrlParameters nidParameters = enableShareNamespace ? new SingleUrlParameters("nid", "common") : null;
            ConsulDiscoveryCacheRawResponse cacheRawResponse = null;
            try {
                // The datacenter from createQueryParamsForClientRequest rides on this request, so
                // the cached reply is for that datacenter.
                RawResponse rawResponse = consulRawClient.makeGetRequest(
                        "/v1/health/service/" + getServiceId(),
                        tagParameters,
                        passingParameters,
                        createQueryParamsForClientRequest(),
                        tokenParameters,
                        nidParameters);
                cacheRawResponse = new ConsulDiscoveryCacheRawResponse(rawResponse);
                // Saved only with status 200, so an error reply keeps the last good list cached.
                if (rawResponse.getStatusCode() == 200) {
                    cacheClient.saveCache(getServiceId(), cacheRawResponse);
                }
            } catch (Exception ex) {
                logger.warn("get service server list from consul occur error. " +
                        "serviceId: {}, enableShareNamespace:{}, exception: ", getServiceId(), enableShareNamespace, ex);
                logger.warn("load server list from discovery cache file");
                // If no reply was ever saved for this service, this yields null and the check
                // below throws.
                cacheRawResponse = cacheClient.loadCache(getServiceId(), ConsulDiscoveryCacheRawResponse.class);
            }

            // A live non-200 reply is neither saved nor swapped for the cached copy, since the
            // cache is read only when the request throws.
            if (null == cacheRawResponse || cacheRawResponse.getStatusCode() != 200) {
                logger.error("get service server list occur error. serviceId: {}, enableShareNamespace:{}, cacheRawResponse: {}",
                        getServiceId(), enableShareNamespace, cacheRawResponse);
                throw new ConsulException("get service server list consul exception, rawResponse: " + cacheRawResponse);
            }

            // An empty but valid reply gives an empty list, which is what makes getServers() retry
            // with nid=common.
            if (CollectionUtils.isEmpty(cacheRawResponse.getContent())) {
                return Collections.emptyList();
            }
            return transformResponse(cacheRawResponse.getContent());
        } catch (Throwable t) {
            logger.error("get service server list occur error. serviceId: {}, enableShareNamespace:{}, throwable: ",
                    getServiceId(), enableShareNamespace, t);
            throw new ConsulException(t);
        }
    }

    /**
     * Example: if defaultZoneMetadataName is "zone" and an entry's metadata is {zone=z1}, the
     * server's zone becomes z1; without that key the zone is left as ConsulServer set it.
     */
    protected List<ConsulServer> transformResponse(List<HealthService> healthServices) {
        List<ConsulServer> servers = new ArrayList<>();
        for (HealthService service : healthServices) {
            ConsulServer server = new ConsulServer(service);
            if (server.getMetadata()
                    .containsKey(this.properties.getDefaultZoneMetadataName())) {
                server.setZone(server.getMetadata()
                        .get(this.properties.getDefaultZoneMetadataName()));
            }
            servers.add(server);
        }
        return servers;
    }

    /**
     * Services without a datacenter entry in the properties use the default query params.
     */
    protected QueryParams createQueryParamsForClientRequest() {
        String datacenter = getDatacenter();
        if (null != datacenter) {
            return new QueryParams(datacenter);
        } else {
            return QueryParams.DEFAULT;
        }
    }

    protected String getTag() {
        return this.properties.getQueryTagForService(this.serviceId);
    }

    protected String getDatacenter() {
        return this.properties.getDatacenters().get(this.serviceId);
    }

    /**
     * Calls getTag, so the output reflects the current tag properties for this service id.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ConsulServerList{");
        sb.append("serviceId='").append(serviceId).append('\'');
        sb.append(", tag=").append(getTag());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
