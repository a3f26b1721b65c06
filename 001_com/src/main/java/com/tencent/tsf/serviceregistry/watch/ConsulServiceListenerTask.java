/*
 * Polls Consul's health endpoint for one service's passing instances with blocking queries, one
 * request per run, while a scheduler reruns it continually. The first valid response is published
 * as an init event carrying the list. Each later response is compared by service id with the
 * previous one and, when instances were added or removed, published as a refresh event with the
 * current, added and deleted lists. The Consul index and the previous list are plain fields
 * carried between runs, so each instance relies on being run by one thread at a time. When a local
 * instance id is given, that instance is left out of every published list.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.ConsulRawClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.model.HealthService;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryCallbackProperties;
import org.springframework.util.StringUtils;

public class ConsulServiceListenerTask implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(ConsulServiceListenerTask.class);

    // 阻塞查询超时时间(秒)
    private final static int DEFAULT_WATCH_TIMEOUT = 55;

    private String serviceName;

    /**
     * Chooses the nsType query parameter, GLOBAL or DEF, and travels with every published event.
     */
    private boolean global = false;

    /**
     * Instance id filtered out of published lists; null or empty turns filtering off.
     */
    private String localInstanceId;

    private ConsulRawClient tsfConsulClient;

    private ConsulDiscoveryCallbackProperties tsfDiscoveryProperties;

    /**
     * Null until the first valid response; afterwards the previous response, unfiltered, so the
     * local instance still takes part in the diff and is only removed from its results.
     */
    private List<HealthService> last = null;

    /**
     * -1 until the first valid response; then the X-Consul-Index of the last one, sent back so
     * Consul holds the request until the service's result changes or the wait time passes.
     */
    private long index = -1;

    public ConsulServiceListenerTask(String serviceName, boolean global, String localInstanceId, ConsulRawClient tsfConsulClient, ConsulDiscoveryCallbackProperties tsfDiscoveryProperties) {
        this.serviceName = serviceName;
        this.global = global;
        this.localInstanceId = localInstanceId;
        this.tsfConsulClient = tsfConsulClient;
        this.tsfDiscoveryProperties = tsfDiscoveryProperties;
    }

    @Override
    public void run() {

        // Either missing means no request is made on this run.
        if (tsfConsulClient == null || tsfDiscoveryProperties == null) {
            logger.warn("tsfConsulClient or tsfDiscoveryProperties is null");
            return;
        }

        try {

            String token = tsfDiscoveryProperties.getAclToken();
            // 日志中不输出真实 token
            String maskedToken = token == null ? null : "******";
            // Stays null when no ACL token is configured.
            SingleUrlParameters tokenParams = null;
            if (token != null) {
                tokenParams = new SingleUrlParameters("token", token);
            }
            SingleUrlParameters passingParameter;
            // 获取passing的接口,
            passingParameter = new SingleUrlParameters("passing");

            SingleUrlParameters nsType;
            if (global) {
                nsType = new SingleUrlParameters("nsType", "GLOBAL");
            } else {
                nsType = new SingleUrlParameters("nsType", "DEF");
            }

            // Wait time in seconds plus the index from the previous response make this a blocking
            // query.
            QueryParams queryParams = new QueryParams(DEFAULT_WATCH_TIMEOUT, index);
            logger.debug("request, serviceName:{}, token:{}, nsType:{}, queryParams:{} ", serviceName, maskedToken, nsType.toUrlParameters(), queryParams.toUrlParameters());
            RawResponse rawResponse = tsfConsulClient.makeGetRequest("/v1/health/service/" + serviceName, passingParameter, tokenParams, nsType, queryParams);

            Type healthServiceType = new TypeToken<List<HealthService>>() {
            }.getType();
            List<HealthService> currentServices = GsonFactory.getGson().fromJson(rawResponse.getContent(), healthServiceType);
            // A response without a Consul index, or whose body parses to null, leaves index and
            // last untouched, so the next run repeats the same query.
            if (rawResponse == null || rawResponse.getConsulIndex() == null || currentServices == null) {
                logger.warn("raw response is error, request, serviceName:{}, token:{}, nsType:{}, queryParams:{} ", serviceName, maskedToken, nsType.toUrlParameters(), queryParams.toUrlParameters());
                return;
            }

            logger.debug("raw response index:{}, content:{}, ", rawResponse.getConsulIndex(), rawResponse.getContent());
            // Taken before any diffing, so later runs block on this result even if publishing
            // throws.
            index = rawResponse.getConsulIndex();
            if (last == null && currentServices != null) {

                List<HealthService> tempCurrentServices = currentServices;
                // 去掉自己.
                if (!StringUtils.isEmpty(localInstanceId)) {
                    tempCurrentServices = new ArrayList<>();
                    for (HealthService healthService : currentServices) {
                        if (!localInstanceId.equals(healthService.getService().getId())) {
                            tempCurrentServices.add(healthService);
                        }
                    }
                }

                // 不能直接使用返回的 list, 可写可能会导致外部修改.
                tempCurrentServices = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(tempCurrentServices), healthServiceType);
                // 第一次拉去不需要发出通知.
                ConsulServiceRefreshPublisher.publishConsulConfigInitEvent(this, serviceName, global, tempCurrentServices);
            } else if (last != null && currentServices != null && (last.size() != 0 || currentServices.size() != 0)) {
                // Instances are matched by service id only: e.g. last {a, b} and current {b, c}
                // give add [c] and delete [a], while an instance whose details changed under the
                // same id appears in neither. This branch is skipped when both lists are empty.
                List<HealthService> addList = new ArrayList<>();
                List<HealthService> deleteList = new ArrayList<>();
                // Entries with no service or an empty id are kept out of both maps; if an id
                // repeats, the later entry wins.
                Map<String, HealthService> lastServicesMap = new HashMap<>();
                Map<String, HealthService> currentServicesMap = new HashMap<>();
                for (HealthService healthService : last) {
                    if (healthService != null && healthService.getService() != null) {
                        String tempServiceId = healthService.getService().getId();
                        if (!StringUtils.isEmpty(tempServiceId)) {
                            lastServicesMap.put(tempServiceId, healthService);
                        }
                    }
                }
                for (HealthService healthService : currentServices) {
                    if (healthService != null && healthService.getService() != null) {
                        String tempServiceId = healthService.getService().getId();
                        if (!StringUtils.isEmpty(tempServiceId)) {
                            currentServicesMap.put(tempServiceId, healthService);
                        }
                    }
                }
                for (HealthService healthService : currentServices) {
                    if (healthService != null && healthService.getService() != null) {
                        String tempServiceId = healthService.getService().getId();
                        if (!lastServicesMap.containsKey(tempServiceId)) {
                            addList.add(healthService);
                        }
                    }
                }
                for (HealthService healthService : last) {
                    if (healthService != null && healthService.getService() != null) {
                        String tempServiceId = healthService.getService().getId();
                        if (!currentServicesMap.containsKey(tempServiceId)) {
                            deleteList.add(healthService);
                        }
                    }
                }
                // The local instance is removed from the current list, from additions and from
                // deletions, so its own disappearance or return does not raise an event.
                List<HealthService> tempCurrentServices = currentServices;
                List<HealthService> tempDeleteServices = deleteList;
                if (!StringUtils.isEmpty(localInstanceId)) {
                    tempCurrentServices = new ArrayList<>();
                    for (HealthService healthService : currentServices) {
                        if (!localInstanceId.equals(healthService.getService().getId())) {
                            tempCurrentServices.add(healthService);
                        }
                    }
                    // 避免更新自己也过滤掉
                    tempDeleteServices = new ArrayList<>();
                    for (HealthService healthService : deleteList) {
                        if (!localInstanceId.equals(healthService.getService().getId())) {
                            tempDeleteServices.add(healthService);
                        }
                    }
                    // e.g. with local id c in the case above, add becomes empty and delete stays
                    // [a], so an event is still sent, with current [b].
                    addList.removeIf(healthService -> localInstanceId.equals(healthService.getService().getId()));
                }

                // 避免变化是自己导致引发无意义刷新.
                if (addList.size() > 0 || tempDeleteServices.size() > 0) {
                    // Each list is rebuilt through a Gson round trip, so the event holds objects
                    // separate from the ones kept in last.
                    tempCurrentServices = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(tempCurrentServices), healthServiceType);
                    addList = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(addList), healthServiceType);
                    tempDeleteServices = GsonFactory.getGson().fromJson(GsonFactory.getGson().toJson(tempDeleteServices), healthServiceType);
                    ConsulServiceRefreshPublisher.publishConsulConfigRefreshEvent(this, serviceName, global, tempCurrentServices, addList, tempDeleteServices);
                }

            }
            // Also updated when no event is published, including the empty-to-empty case.
            last = currentServices;
        } catch (Exception e) {
            // Index and last keep their earlier values, so the next run retries the same query.
            logger.error("error in ConsulServiceListenerTask:{}", e.getMessage());
            // The delay is passed to Thread.sleep, so it is in milliseconds.
            try {
                // 这个地方只会在请求报错的时候才会走到, 所以默认的阻塞等待不会生效, 这里主要是防止连续请求报错导致客户端会一直占用请求,所以需要加点延迟
                Thread.sleep(tsfDiscoveryProperties.getCallbackErrorDelay());
            } catch (InterruptedException exception) {
                // Catching the interrupt clears the thread's interrupt flag; a future cancelled by
                // stop() is not run again regardless.
                logger.error("error in ConsulServiceListenerTask sleep :{}", exception.getMessage());
            }
        }

    }
}
