/*
 * Supplies a Ribbon load balancer with the Consul servers of one service, named by a client name
 * that may carry a namespace id. Each refresh sends a blocking health query whose wait comes from
 * the list refresh interval. The query index is kept per polling thread. When at least one
 * instance is fully passing, the response is cached under the namespace.service key. When none
 * pass or the request fails, the cached response is returned, and the static useCacheStatusMap
 * keeps serving the cache for the next two passing refreshes. setApplicationContext and
 * initWithNiwsConfig must run before the first server fetch, because getServers reads both the
 * context and serviceId.
 */
package org.springframework.cloud.consul.discovery;

import com.ecwid.consul.ConsulException;
import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.UrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.model.Check;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.gson.reflect.TypeToken;
import com.netflix.client.config.CommonClientConfigKey;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractServerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.consul.tsf.cache.ConsulDiscoveryCacheClient;
import org.springframework.cloud.consul.tsf.cache.ConsulDiscoveryCacheRawResponse;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

public class ConsulServerList extends AbstractServerList<ConsulServer> implements ApplicationContextAware {
    private Logger logger = LoggerFactory.getLogger(ConsulServerList.class);
    /**
     * The last Consul index is held per thread. Only threads whose names start with THREAD_PREFIX
     * keep one, so every other caller sends index -1.
     */
    private ThreadLocal<Long> serversConsulIndexLocal = new ThreadLocal<Long>();
    // remaining refreshes per service for which cached data is still preferred after an unavailable response
    private static final Map<String, Integer> useCacheStatusMap = new ConcurrentHashMap<String, Integer>();


    private static final int DEFAULT_WATCH_TIMEOUT = 55_000;
    /**
     * -1 marks "not yet read". The value is held in milliseconds, and getWatchTimeout divides it
     * by 1000 before it is used as the query wait.
     */
    private long watchTimeout = -1;

    private final ConsulDiscoveryProperties properties;

    private final ConsulClient client;

    /**
     * Stays null when the client name has no slash, and then no nid parameter is sent.
     */
    private String nid;

    private String serviceId;

    private ApplicationContext applicationContext;

    private final ConsulDiscoveryCacheClient cacheClient;

    private static final String THREAD_PREFIX = "tsf-" + ConsulPollingServerListUpdater.SECOND_PREFIX;

    public ConsulServerList(ConsulClient client, ConsulDiscoveryProperties properties, ConsulDiscoveryCacheClient cacheClient) {
        this.client = client;
        this.properties = properties;
        this.cacheClient = cacheClient;
    }

    protected ConsulClient getClient() {
        return this.client;
    }

    protected ConsulDiscoveryProperties getProperties() {
        return this.properties;
    }

    protected String getServiceId() {
        return this.serviceId;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        // client name is either "serviceId" or "nid/serviceId"
        String[] uriArr = clientConfig.getClientName().split("/");
        // For example, "ns1/orders" gives nid ns1 and serviceId orders, while "orders" gives
        // serviceId orders only. Any parts after the second are ignored.
        if (uriArr.length < 2) {
            this.serviceId = uriArr[0];
        } else {
            this.nid = uriArr[0];
            this.serviceId = uriArr[1];
        }
        logger.debug("init consul server list nid {} serviceId {}", nid, serviceId);
    }

    @Override
    public List<ConsulServer> getInitialListOfServers() {
        return getServers();
    }

    @Override
    public List<ConsulServer> getUpdatedListOfServers() {
        return getServers();
    }

    /**
     * Returns true only if some entry has a non-empty check list in which every check is PASSING.
     * Entries without checks are skipped, so a list made only of check-less entries counts as
     * unavailable.
     */
    private boolean hasAvailableServer(List<HealthService> healthServices) {
        if (CollectionUtils.isEmpty(healthServices)) {
            return false;
        }
        for (HealthService healthService : healthServices) {
            if (CollectionUtils.isEmpty(healthService.getChecks())) {
                continue;
            }

            boolean available = true;
            for (Check check : healthService.getChecks()) {
                if (!Check.CheckStatus.PASSING.equals(check.getStatus())) {
                    available = false;
                }
            }

            if (available) {
                return true;
            }
        }
        return false;
    }

    private List<ConsulServer> getServers() {
        String nidServiceIdKey = null;
        try {

            ConsulRawClient consulRawClient = applicationContext.getBean(ConsulRawClient.class);
            if(consulRawClient == null){
                ConsulProperties consulProperties = applicationContext.getBean(ConsulProperties.class);
                consulRawClient = new ConsulRawClient(consulProperties.getHost(),consulProperties.getPort());
            }

            String tag = getTag();
            String token = this.properties.getAclToken();
            boolean onlyPassing = this.properties.isQueryPassing();


            SingleUrlParameters tokenParameter = token != null ? new SingleUrlParameters("token", token) : null;
            SingleUrlParameters tagParameter = tag != null ? new SingleUrlParameters("tag", tag) : null;
            SingleUrlParameters passingParameter = onlyPassing ? new SingleUrlParameters("passing") : null;
            // nsType is sent on every request, while nid is sent only when the client name
            // supplied one.
            SingleUrlParameters nsTypeParameter= new SingleUrlParameters("nsType", "DEF_AND_GLOBAL");
            SingleUrlParameters nidParameter = null!=nid?new SingleUrlParameters("nid", nid):null;

            // The index is -1 on a thread's first call or on non-polling threads. Otherwise the
            // index from the previous reply makes Consul hold the request until the data changes
            // or the wait expires.
            Long index = getServersConsulIndex();
            QueryParams queryParams = new QueryParams(getWatchTimeout(), index);

            ConsulDiscoveryCacheRawResponse cacheRawResponse = null;
            // For example, nid "ns1" and serviceId "orders" give the key "ns1.orders", and a blank
            // nid gives just "orders".
            nidServiceIdKey = StringUtils.isBlank(nid) ? getServiceId() : nid + "." + getServiceId();
            List<HealthService> healthServices = null;
            try {
                RawResponse rawResponse = consulRawClient.makeGetRequest("/v1/health/service/" + getServiceId(), new UrlParameters[]{tagParameter, passingParameter, createQueryParamsForClientRequest(), tokenParameter, nsTypeParameter, nidParameter, queryParams});
                // Content that does not parse as a HealthService list throws and goes to the cache
                // fallback below.
                healthServices = GsonFactory.getGson().fromJson(rawResponse.getContent(), new TypeToken<List<HealthService>>() {
                }.getType());

                if (rawResponse != null && rawResponse.getConsulIndex() != null) {
                    // The stored index feeds the next call's blocking query, but only on polling
                    // threads.
                    setServersConsulIndex(index, rawResponse.getConsulIndex());
                }

                if (hasAvailableServer(healthServices)) {
                    // Here is a trace after one unavailable refresh has stored 2. The next passing
                    // refresh stores 1 and uses the cache, and the one after stores 0 and still
                    // uses the cache. The third removes the entry and, since count is 0, saves and
                    // returns the fresh response.
                    Integer count = useCacheStatusMap.get(nidServiceIdKey);
                    if(count != null){
                        if(count == 0){
                            useCacheStatusMap.remove(nidServiceIdKey);
                        }else if(count > 0){
                            useCacheStatusMap.put(nidServiceIdKey,count - 1);
                        }
                    }
                    if(count != null && count != 0){
                        logger.debug(" drop data duration 2 ttl time, use cache data" );
                        cacheRawResponse = this.cacheClient.loadCache(nidServiceIdKey, ConsulDiscoveryCacheRawResponse.class);
                    } else {
                        cacheRawResponse = new ConsulDiscoveryCacheRawResponse(rawResponse);
                        this.cacheClient.saveCache(nidServiceIdKey, cacheRawResponse);
                        logger.debug("raw response: " + cacheRawResponse.getContent() + " ; onlyPassing: " + onlyPassing);
                    }
                } else {
                    // This also covers an empty or null health list and a list where no instance
                    // is fully passing.
                    logger.debug("raw response isn't available, load server list from discovery cache file, service:{}", nidServiceIdKey);
                    cacheRawResponse = this.cacheClient.loadCache(nidServiceIdKey, ConsulDiscoveryCacheRawResponse.class);
                    logger.debug("cache response: " + cacheRawResponse + " ; onlyPassing: " + onlyPassing);
                    // Restarts the countdown, so the next two passing refreshes still return
                    // cached data.
                    useCacheStatusMap.put(nidServiceIdKey,2);
                }
            } catch (Exception ex) {
                logger.warn("get service server list from consul occur error. serviceId: {}, enableShareNamespace:{}, exception: ", nidServiceIdKey, nsTypeParameter, ex);

                logger.warn("load server list from discovery cache file, service:{}", getServiceId());
                cacheRawResponse = this.cacheClient.loadCache(nidServiceIdKey, ConsulDiscoveryCacheRawResponse.class);
                logger.debug("cache response: " + cacheRawResponse + " ; onlyPassing: " + onlyPassing);
                useCacheStatusMap.put(nidServiceIdKey,2);

                try {
                    // Blocks the refreshing thread before the next poll, for consulErrorSleep
                    // milliseconds or 60000 by default. A non-numeric value throws inside this
                    // try, so it is logged and no sleep happens.
                    String value = System.getProperty("consulErrorSleep","60000");
                    Thread.sleep(Long.valueOf(value));
                }catch (Exception e){
                    logger.error("error in sleep, msg: " + e.getMessage());
                }
            }

            // If there are no health entries and no cache, an empty list is returned. A cached 200
            // response returns its content, or an empty list when that content is empty. Any other
            // case throws, for example when instances exist but none pass and nothing was ever
            // cached.
            if(CollectionUtils.isEmpty(healthServices) && cacheRawResponse == null) {
                return Collections.emptyList();
            } else if (cacheRawResponse != null && cacheRawResponse.getStatusCode() == 200) {
                if(CollectionUtils.isEmpty(cacheRawResponse.getContent())) {
                    return Collections.emptyList();
                }else{
                    return transformResponse(cacheRawResponse.getContent());
                }
            } else {
                logger.error("get service server list occur error. namespaceId:{} serviceId: {}, cacheRawResponse: {}", nid, nidServiceIdKey, cacheRawResponse);
                throw new ConsulException("get service server list consul exception, rawResponse: " + cacheRawResponse);
            }
        } catch (Throwable t) {
            logger.error("get service server list occur error. serviceId: {}, throwable: ", nidServiceIdKey, t);
            throw new ConsulException(t);
        }

    }

    private long getWatchTimeout() {
        // The interval is read from the context only once, on the first call while the value is
        // still negative. For example, the default 55000 ms becomes a 55 second wait.
        if (this.watchTimeout < 0) {
            setWatchTimeout();
        }
        return this.watchTimeout / 1000;
    }

    private synchronized void setWatchTimeout() {
        IClientConfig clientConfig = this.applicationContext.getBean(IClientConfig.class);
        // Uses the IClientConfig bean's ServerListRefreshInterval, or 55000 when that setting is
        // absent.
        this.watchTimeout = clientConfig.get(CommonClientConfigKey.ServerListRefreshInterval, DEFAULT_WATCH_TIMEOUT);
    }

    private Long getServersConsulIndex() {
        if (Thread.currentThread().getName().startsWith(THREAD_PREFIX)) {
            Long index = this.serversConsulIndexLocal.get();
            if (index != null) {
                return index;
            }
        }
        return -1l;
    }

    /**
     * lastIndex is used only for logging. Calls from threads outside the polling prefix leave the
     * stored index unchanged.
     */
    private void setServersConsulIndex(Long lastIndex, Long newIndex) {
        logger.debug("thread name: " + Thread.currentThread().getName() + "; lastIndex: " + lastIndex + "; newIndex: " + newIndex + "; serviceid: " + this.serviceId);
        if (Thread.currentThread().getName().startsWith(THREAD_PREFIX)) {
            this.serversConsulIndexLocal.set(newIndex);
        }
    }

    protected List<ConsulServer> transformResponse(List<HealthService> healthServices) {
        List<ConsulServer> servers = new ArrayList<ConsulServer>();
        for (HealthService service : healthServices) {

            ConsulServer server = new ConsulServer(service);
            // An instance's zone is set only when its metadata contains the configured zone key.
            // Otherwise the server keeps the zone that ConsulServer gave it.
            if (server.getMetadata().containsKey(this.properties.getDefaultZoneMetadataName())) {
                server.setZone(server.getMetadata().get(this.properties.getDefaultZoneMetadataName()));
            }


            servers.add(server);
        }

        return servers;
    }

    protected QueryParams createQueryParamsForClientRequest() {
        String datacenter = getDatacenter();
        // Looks up a per-service datacenter in the properties map and falls back to the default
        // query parameters when there is none.
        if (datacenter != null) {
            return new QueryParams(datacenter);
        }
        return QueryParams.DEFAULT;
    }

    protected String getTag() {
        return properties.getQueryTagForService(serviceId);
    }

    protected String getDatacenter() {
        return properties.getDatacenters().get(serviceId);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConsulServerList{");
        sb.append("serviceId='").append(serviceId).append('\'');
        sb.append(", tag=").append(getTag());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Needed before the first refresh, because getServers and setWatchTimeout fetch beans from
        // this context.
        this.applicationContext = applicationContext;
    }
}
