/*
 * Long-polls every Consul KV key under the route/<namespaceId>/ prefix, parses each key's YAML
 * into route rule groups and hands them to the static state of TsfRouteRuleManager. Each execute
 * call makes one blocking query and keeps the returned Consul index in routeRuleIndex, so the next
 * call waits for a change. With fetchGlobal set, the groups are split by their own namespace id,
 * and the number of distinct namespaces decides which rules are refreshed or removed. run wraps
 * execute for use as a Runnable, and errors end in a sleep of consulErrorSleep milliseconds, 60000
 * by default.
 */
package org.springframework.cloud.tsf.route.sync;

import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class TsfRouteRuleKVLoader implements Runnable {

    private final static Logger logger = LoggerFactory.getLogger(TsfRouteRuleKVLoader.class);

    private final String namespaceId;

    private final boolean fetchGlobal;

    /**
     * Index of the last response handled; sent back in QueryParams so Consul blocks until its
     * index moves past this value or the wait ends.
     */
    private Long routeRuleIndex = -1L;

    private TsfConsulClient client;

    /**
     * Blocking-query wait for QueryParams, in seconds as ecwid takes it.
     */
    private Integer watchTime = 55;

    public TsfRouteRuleKVLoader(String namespaceId, boolean fetchGlobal, TsfConsulClient client) {
        this.namespaceId = namespaceId;
        this.fetchGlobal = fetchGlobal;
        this.client = client;
    }

    public void execute() {

        try {

            String routeRuleKey = String.format("/v1/kv/route/%s/", namespaceId);
            logger.trace("tsf route rule, consul kv namespace, getKey: {}", routeRuleKey);
            SingleUrlParameters parameters = fetchGlobal ? new SingleUrlParameters("nsType", "DEF_AND_GLOBAL") : null;
            SingleUrlParameters tokenParameters = new SingleUrlParameters("token", TsfRouteAutoConfiguration.getAclToken());
            // The recurse flag makes Consul return every key under the prefix as one JSON array,
            // one entry per key.
            SingleUrlParameters recurseParameters = new SingleUrlParameters("recurse");

            if (routeRuleIndex == null) {
                routeRuleIndex = -1L;
                logger.info("tsf route rule reset key:{}, index: {}", routeRuleKey, routeRuleIndex);
            }

            // Unlike the affinity loader, recurse is passed too, because rules live under a key
            // prefix rather than a single key.
            RawResponse response = client.consulRawClient().makeGetRequest(routeRuleKey, recurseParameters, tokenParameters, parameters, new QueryParams(watchTime, routeRuleIndex));
            logger.trace("tsf route rule, consul kv namespace, response: {}", response);

            if (Objects.nonNull(response.getConsulIndex())) {

                if (!Objects.equals(routeRuleIndex, response.getConsulIndex())) {

                    // Stored before the status check, so a 404 or a parse failure is not retried
                    // until the data changes again.
                    routeRuleIndex = response.getConsulIndex();

                    if (response.getStatusCode() == 200) {

                        if (response.getContent() != null) {

                            try {
                                logger.info("[TSF Route] New consul config: {}", response.getContent());
                                List<RouteRuleGroup> routeRuleGroupList = parseResponse(response);

                                if (fetchGlobal) {

                                    ArrayListMultimap<String, RouteRuleGroup> multimap = generatorNamespaceMultimap(routeRuleGroupList);
                                    // Counts distinct namespace ids among the groups, not the
                                    // groups themselves.
                                    int size = multimap.keySet().size();
                                    if (size == 2) {
                                        //都有配置，直接刷新
                                        multimap.keySet().forEach((namespaceId) -> {
                                            // The lambda parameter shadows the field, so
                                            // this.namespaceId is the local namespace and the
                                            // parameter is each returned one.
                                            if (!namespaceId.equals(this.namespaceId)) {
                                                //非本地命名空间，记录为全局命名空间
                                                TsfRouteRuleManager.recordGlobalNamespaceId(namespaceId);
                                            }
                                            TsfRouteRuleManager.refreshRouteRule(namespaceId, multimap.get(namespaceId));
                                        });
                                    } else if (size == 1) {
                                        //一个，更新，删除另外一个没有的就行
                                        String tempNamespaceId = (multimap.keySet().toArray(new String[0]))[0];
                                        if (tempNamespaceId.equals(TsfRouteRuleManager.getGlobalNamespaceId())) {
                                            TsfRouteRuleManager.removeRouteRule(namespaceId);
                                        } else {
                                            TsfRouteRuleManager.removeRouteRule(TsfRouteRuleManager.getGlobalNamespaceId());
                                        }
                                        TsfRouteRuleManager.refreshRouteRule(tempNamespaceId, multimap.get(tempNamespaceId));
                                    } else if (size == 0) {
                                        TsfRouteRuleManager.removeRouteRule(namespaceId);
                                        TsfRouteRuleManager.removeRouteRule(TsfRouteRuleManager.getGlobalNamespaceId());
                                    } else {
                                        logger.error("tsf route rule namespace size error, size={}", size);
                                    }
                                } else {
                                    // Without fetchGlobal every group, empty list included, is
                                    // stored under the local namespace whatever namespace id the
                                    // groups carry.
                                    TsfRouteRuleManager.refreshRouteRule(namespaceId, routeRuleGroupList);
                                }
                            } catch (Exception ex) {
                                logger.error("tsf route rule load error, ex", ex);
                            }
                        }

                    } else if (response.getStatusCode() == 404) {
                        // A 404 means no keys exist under the prefix; only the local namespace's
                        // rules are removed.
                        TsfRouteRuleManager.removeRouteRule(namespaceId);
                    }

                } else {
                    logger.debug("[TSF Route Rule] Consul data is not changed");
                }
            } else {
                logger.warn("[TSF Route Rule] Consul data is abnormal. {}", response);
            }


        } catch (Exception e) {
            logger.error("error in TsfRouteRuleKVLoader", e);
            try {
                // Sleeping after an error keeps the caller from re-querying Consul in a tight
                // loop; a non-numeric property value throws and is logged below.
                String value = System.getProperty("consulErrorSleep", "60000");
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                logger.error("error in sleep, msg: " + e1.getMessage());
            }
        }
    }

    /**
     * Groups keep their input order under each namespace key, so refreshRouteRule receives them in
     * the order Consul returned them.
     */
    private ArrayListMultimap<String, RouteRuleGroup> generatorNamespaceMultimap(List<RouteRuleGroup> routeRuleGroupList) {
        ArrayListMultimap<String, RouteRuleGroup> listMultimap = ArrayListMultimap.create();
        routeRuleGroupList.forEach(routeRuleGroup -> {
            listMultimap.put(routeRuleGroup.getNamespaceId(), routeRuleGroup);
        });
        return listMultimap;
    }

    /**
     * Each key's decoded value is read as YAML, written back out as JSON and read as a list of
     * RouteRuleGroup, keeping only its first element. An entry that fails to parse is logged and
     * skipped, so one bad key does not discard the rules from the others.
     */
    private List<RouteRuleGroup> parseResponse(RawResponse response) {
        List<GetValue> valueList = GsonFactory.getGson().fromJson(response.getContent(), new TypeToken<List<GetValue>>(){}.getType());
        Yaml yaml = new Yaml(new SafeConstructor());
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<RouteRuleGroup> routeRuleGroupList = Lists.newArrayList();
        valueList.forEach(value -> {
            try {
                String routeJsonString = mapper.writeValueAsString(yaml.load(value.getDecodedValue()));
                List<RouteRuleGroup> tempList = mapper.readValue(routeJsonString, new TypeReference<List<RouteRuleGroup>>(){});
                //是数组，但是取0就行
                if (!CollectionUtils.isEmpty(tempList)) {
                    routeRuleGroupList.add(tempList.get(0));
                }
            } catch (Exception ex) {
                logger.error("tsf route rule load error, ex", ex);
            }
        });
        return routeRuleGroupList;
    }

    /**
     * execute already catches Exception; this handler gives the same log-and-sleep to anything
     * that still gets through.
     */
    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            logger.error("error in TsfRouteRuleKVLoader", e);
            try {
                String value = System.getProperty("consulErrorSleep", "60000");
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                logger.error("error in sleep, msg: " + e1.getMessage());
            }
        }
    }
}
