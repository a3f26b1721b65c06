/*
 * Answers Spring Cloud discovery queries against Consul. getInstances and getAllInstances both go
 * through addInstancesToList, which reads the Consul health endpoint for one service and turns
 * each entry into a DefaultServiceInstance marked not secure. Each health lookup first runs
 * without the shared-namespace parameter, and repeats with nid=common only when the first reply
 * holds no entries. A 200 reply is written to the discovery cache under the service id, and a
 * request that throws falls back to that cache. A reply that is still missing or not 200 ends in a
 * ConsulException.
 */
package org.springframework.cloud.consul.discovery;

import com.ecwid.consul.ConsulException;
import com.ecwid.consul.SingleUrlParameters;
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

public class ConsulDiscoveryClient implements DiscoveryClient {

    @Deprecated
    public interface LocalResolver {
        String getInstanceId();

        Integer getPort();
    }
    private static final Logger log = LoggerFactory.getLogger(ConsulDiscoveryClient.class);


    private final ConsulClient client;

    private final ConsulDiscoveryProperties properties;

    /**
     * Holds the last good health reply per service id; written after each 200 reply and read back
     * only when a request throws.
     */
    private ConsulDiscoveryCacheClient consulDiscoveryCacheClient;

    public ConsulDiscoveryClient(ConsulClient client,
                                 ConsulDiscoveryProperties properties, ConsulDiscoveryCacheClient consulDiscoveryCacheClient) {
        super();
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
     * Returns a new mutable list on each call, which is empty when both the default and the
     * shared-namespace lookups return no entries; lookup failures surface as ConsulException
     * instead of an empty list.
     */
    public List<ServiceInstance> getInstances(final String serviceId,
                                              final QueryParams queryParams) {
        List<ServiceInstance> instances = new ArrayList<>();
        addInstancesToList(instances, serviceId, queryParams);

        return instances;
    }

    private void addInstancesToList(List<ServiceInstance> instances, String serviceId,
                                    QueryParams queryParams) {

        // Goes through the two-step lookup, so the entries may come from the shared namespace when
        // the default one has none.
        Response<List<HealthService>> services = getHealthServices(serviceId,
                queryParams);

        for (HealthService service : services.getValue()) {

            String host = ConsulServerUtils.findHost(service);

            // The port comes from the service registration and the metadata from
            // ConsulServerUtils; the instance id passed is the queried serviceId, not any id
            // stored in Consul.
            instances.add(new DefaultServiceInstance(serviceId, host,
                    service.getService().getPort(), false, ConsulServerUtils.getMetadata(service)));
        }
    }

    @Override
    public List<ServiceInstance> getAllInstances() {
        List<ServiceInstance> instances = new ArrayList<>();

        Response<Map<String, List<String>>> services = client.getCatalogServices(
                QueryParams.DEFAULT, this.properties.getAclToken());
        // Each catalog service costs its own health lookup with default query params, so 5
        // services mean 5 to 10 health requests, depending on how many need the nid=common retry.
        for (String serviceId : services.getValue().keySet()) {
            addInstancesToList(instances, serviceId, QueryParams.DEFAULT);
        }
        return instances;
    }

    @Override
    public List<String> getServices() {
        String aclToken = this.properties.getAclToken();
        // A non-blank token is sent with the catalog call; otherwise the overload without a token
        // is used. The key set is copied into a new list, so callers may modify the result.
        if (StringUtils.hasText(aclToken)) {
            return new ArrayList<>(client.getCatalogServices(QueryParams.DEFAULT, aclToken).getValue().keySet());
        }
        return new ArrayList<>(client.getCatalogServices(QueryParams.DEFAULT).getValue().keySet());
    }

    /**
     * Example: if the default namespace answers with an empty list or a null value, a second
     * request adds nid=common, and its result is returned even if it is also empty. An exception
     * from the first request propagates, so the shared namespace is not tried in that case.
     */
    private Response<List<HealthService>> getHealthServices(String serviceId, QueryParams queryParams) {
        Response<List<HealthService>> response = getHealthServices(serviceId, queryParams, false);
        if (response.getValue() != null && response.getValue().size() > 0) {
            return response;
        } else {
            return getHealthServices(serviceId, queryParams, true);
        }
    }

    /**
     * Filled from the Spring context on the first health lookup and reused by later lookups.
     */
    private ConsulRawClient consulRawClient = null;

    /**
     * Each optional URL parameter is built only when its setting applies: token and tag when
     * non-null, passing when only healthy entries are wanted, and nid=common only for the
     * shared-namespace attempt.
     */
    private Response<List<HealthService>> getHealthServices(String serviceId, QueryParams queryParams, boolean enableShareNamespace) {
        String tag = this.properties.getDefaultQueryTag();
        String token = this.properties.getAclToken();
        boolean onlyPassing = this.properties.isQueryPassing();
        SingleUrlParameters tokenParameters = token != null ? new SingleUrlParameters("token", token) : null;
        SingleUrlParameters tagParameters = tag != null ? new SingleUrlParameters("tag", tag) : null;
        SingleUrlParameters passingParameters = onlyPassing ? new SingleUrlParameters("passing") : null;
        SingleUrlParameters nidParameters = enableShareNamespace ? new SingleUrlParameters("nid", "common") : null;
        ConsulDiscoveryCacheRawResponse cacheRawResponse = null;
        if (null == consulRawClient) {
            consulRawClient = TsfConsulSpringContextAware.getBean(ConsulRawClient.class);
        }
        try {
            RawResponse rawResponse = consulRawClient.makeGetRequest(
                    "/v1/health/service/" + serviceId,
                    tagParameters,
                    passingParameters,
                    queryParams,
                    tokenParameters,
                    nidParameters);
            // Saved under serviceId only with status 200, so an error reply keeps the last good
            // list in the cache.
            cacheRawResponse = new ConsulDiscoveryCacheRawResponse(rawResponse);
            if (rawResponse.getStatusCode() == 200) {
                consulDiscoveryCacheClient.saveCache(serviceId, cacheRawResponse);
            }
        } catch (Exception ex) {
            // Any failure of the request, including a connection error, lands here; if nothing was
            // cached for this service, loadCache leaves the value null and the check below throws.
            log.warn("get service server list from consul occur error. " +
                    "serviceId: {}, enableShareNamespace:{}, exception: ", serviceId, enableShareNamespace, ex);
            log.warn("load server list from discovery cache file");
            cacheRawResponse = consulDiscoveryCacheClient.loadCache(serviceId, ConsulDiscoveryCacheRawResponse.class);
        }
        // Covers both the live reply and the cached one. A live non-200 reply is neither saved nor
        // replaced by the cache, because the cache is only read on an exception. For example, a
        // 500 reply from Consul throws here even when a good list is cached.
        if (null == cacheRawResponse || cacheRawResponse.getStatusCode() != 200) {
            log.error("get service server list occur error. serviceId: {}, enableShareNamespace:{}, cacheRawResponse: {}",
                    serviceId, enableShareNamespace, cacheRawResponse);
            throw new ConsulException("get service server list consul exception, rawResponse: " + cacheRawResponse);
        }
        // Live and cached replies both leave through this wrapper, so callers cannot tell which
        // source was used.
        return new Response(cacheRawResponse.getContent(), cacheRawResponse.toRawResponse());
    }
}
