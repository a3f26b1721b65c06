/*
 * Lists Consul service instances for Spring Cloud discovery by querying the health endpoint
 * through a raw client taken from the Spring context. getInstances and getAllInstances both build
 * instances through addInstancesToList, which uses a two-step lookup: the service's own namespace
 * first, then the shared "common" namespace when the first lookup returns no entries. Each request
 * either refreshes the discovery cache or, on an exception, reads it back. Any result other than a
 * 200 ends in ConsulException. getServices reads only the catalog's service names.
 */
package org.springframework.cloud.consul.discovery;

import com.ecwid.consul.ConsulException;
import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.UrlParameters;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.health.model.HealthService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.consul.tsf.cache.ConsulDiscoveryCacheClient;
import org.springframework.cloud.consul.tsf.cache.ConsulDiscoveryCacheRawResponse;
import org.springframework.cloud.consul.tsf.util.TsfConsulSpringContextAware;
import org.springframework.util.StringUtils;

/**
 * Discovery client that reads instances from the Consul health endpoint through a raw client.
 * Every 200 response is written to the discovery cache under the service id. When a
 * request fails, the last cached response is served instead.
 */
public class ConsulDiscoveryClient implements DiscoveryClient {

    private static final Logger log = LoggerFactory.getLogger(ConsulDiscoveryClient.class);

    private final ConsulClient client;

    private final ConsulDiscoveryProperties properties;

    /**
     * Stores each successful health response under the service id and returns it when a later
     * request throws.
     */
    private ConsulDiscoveryCacheClient consulDiscoveryCacheClient;

    public ConsulDiscoveryClient(ConsulClient client, ConsulDiscoveryProperties properties, ConsulDiscoveryCacheClient consulDiscoveryCacheClient) {
        this.client = client;
        this.properties = properties;
        this.consulDiscoveryCacheClient = consulDiscoveryCacheClient;
    }

    @Override
    public String description() {
        return "Spring Cloud Consul Discovery Client";
    }

    @Override
    public List<ServiceInstance> getInstances(final String serviceId) {
        return getInstances(serviceId, QueryParams.DEFAULT);
    }

    /**
     * Returns a new list on each call. Every entry found for serviceId is appended, and a
     * ConsulException from the lookup propagates to the caller.
     */
    public List<ServiceInstance> getInstances(final String serviceId, final QueryParams queryParams) {
        List<ServiceInstance> instances = new ArrayList<>();
        addInstancesToList(instances, serviceId, queryParams);
        return instances;
    }

    /**
     * Makes one DefaultServiceInstance per health entry. Each instance takes the requested
     * serviceId rather than the entry's own service name, has secure set to false, and gets its
     * host and metadata from ConsulServerUtils.
     */
    private void addInstancesToList(List<ServiceInstance> instances, String serviceId,
                                    QueryParams queryParams) {
        Response<List<HealthService>> services = getHealthServices(serviceId, queryParams);
        for (HealthService service : services.getValue()) {
            String host = ConsulServerUtils.findHost(service);
            instances.add(new DefaultServiceInstance(serviceId, host, service.getService().getPort(), false,
                    ConsulServerUtils.getMetadata(service)));
        }
    }

    /**
     * Makes one catalog call, which passes the ACL token even when it is null, and then one lookup
     * per service name. N services therefore cost N+1 requests, or up to 2N+1 when namespaces fall
     * back, and a failure for any one service aborts the whole listing.
     */
    public List<ServiceInstance> getAllInstances() {
        List<ServiceInstance> instances = new ArrayList<>();
        Response<Map<String, List<String>>> services = client.getCatalogServices(QueryParams.DEFAULT, properties.getAclToken());
        for (String serviceId : services.getValue().keySet()) {
            addInstancesToList(instances, serviceId, QueryParams.DEFAULT);
        }
        return instances;
    }

    @Override
    public List<String> getServices() {
        String aclToken = properties.getAclToken();
        // A null, empty or whitespace-only token selects the overload that sends no token at all.
        if (StringUtils.hasText(aclToken)) {
            return new ArrayList<>(client.getCatalogServices(QueryParams.DEFAULT, aclToken).getValue().keySet());
        }
        return new ArrayList<>(client.getCatalogServices(QueryParams.DEFAULT).getValue().keySet());
    }

    /**
     * The shared namespace is queried only when the first response has a null or empty value. An
     * exception from the first lookup propagates, so it does not lead to the shared-namespace
     * query.
     */
    private Response<List<HealthService>> getHealthServices(String serviceId,
                                                            QueryParams queryParams) {
        Response<List<HealthService>> response = getHealthServices(serviceId, queryParams, false);
        if (response.getValue() != null && response.getValue().size() > 0) {
            return response;
        }

        // nothing in the own namespace, fall back to the shared one
        return getHealthServices(serviceId, queryParams, true);
    }

    /**
     * Looked up from the Spring context on the first request and then reused for later ones.
     */
    private ConsulRawClient consulRawClient = null;

    private Response<List<HealthService>> getHealthServices(String serviceId, QueryParams queryParams, boolean enableShareNamespace) {

        String tag = this.properties.getDefaultQueryTag();
        String token = this.properties.getAclToken();
        boolean onlyPassing = this.properties.isQueryPassing();
        // Each optional parameter is left null when its setting is absent. nid=common is added
        // only for the shared-namespace query.
        SingleUrlParameters tokenParameter = token != null ? new SingleUrlParameters("token", token) : null;
        SingleUrlParameters tagParameter = tag != null ? new SingleUrlParameters("tag", tag) : null;
        SingleUrlParameters passingParameter = onlyPassing ? new SingleUrlParameters("passing") : null;
        SingleUrlParameters namespaceParameter = enableShareNamespace ? new SingleUrlParameters("nid", "common") : null;

        ConsulDiscoveryCacheRawResponse cacheRawResponse = null;

        if (null == consulRawClient) {
            consulRawClient = TsfConsulSpringContextAware.getBean(ConsulRawClient.class);
        }

        try {
            // Both namespace queries save under the same service id key, so the shared-namespace
            // response replaces the own-namespace one. Only a 200 response is cached.
            RawResponse rawResponse = consulRawClient.makeGetRequest("/v1/health/service/" + serviceId, new UrlParameters[]{tagParameter, passingParameter, queryParams, tokenParameter, namespaceParameter});
            // Wrapped before the status check, so a non-200 response can still be logged and
            // reported in the exception below.
            cacheRawResponse = new ConsulDiscoveryCacheRawResponse(rawResponse);
            if (rawResponse.getStatusCode() == 200) {
                this.consulDiscoveryCacheClient.saveCache(serviceId, cacheRawResponse);
            }
        } catch (Exception ex) {
            log.warn("get service server list from consul occur error. serviceId: {}, enableShareNamespace:{}, exception: ", serviceId, enableShareNamespace, ex);

            log.warn("load server list from discovery cache file");
            // Any exception, network errors included, switches to the cached copy for this service
            // id. That copy may come from either namespace query, and it is null when nothing has
            // been cached yet.
            cacheRawResponse = this.consulDiscoveryCacheClient.loadCache(serviceId, ConsulDiscoveryCacheRawResponse.class);
        }

        // A missing cache entry or a cached non-200 status ends here with ConsulException.
        // Otherwise the response is rebuilt from the cached content and raw response.
        if (cacheRawResponse != null && cacheRawResponse.getStatusCode() == 200) {
            return new Response(cacheRawResponse.getContent(), cacheRawResponse.toRawResponse());
        } else {
            log.error("get service server list occur error. serviceId: {}, enableShareNamespace:{}, cacheRawResponse: {}", serviceId, enableShareNamespace, cacheRawResponse);
            throw new ConsulException("get service server list consul exception, rawResponse: " + cacheRawResponse);
        }
    }

    @Deprecated
    public static interface LocalResolver {

        String getInstanceId();

        Integer getPort();

    }

}
