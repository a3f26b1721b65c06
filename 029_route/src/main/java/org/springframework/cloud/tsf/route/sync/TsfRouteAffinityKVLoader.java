/*
 * Long-polls one Consul KV key holding route affinity data for a namespace, turns each returned
 * entry into a RouteAffinity and pushes the result into the static state of
 * TsfRouteAffinityManager. Each execute call makes one blocking query and keeps the Consul index
 * it got back in routeAffinityIndex, so the next call waits for a change instead of re-reading
 * unchanged data. With fetchGlobal set, the local and global namespace entries come back together,
 * and their count decides which namespace's affinity is refreshed or removed. run wraps execute so
 * the loader can be handed out as a Runnable. Errors are logged and followed by a sleep of
 * consulErrorSleep milliseconds, 60000 by default.
 */
package org.springframework.cloud.tsf.route.sync;

import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class TsfRouteAffinityKVLoader implements Runnable {
    private final static Logger logger = LoggerFactory.getLogger(TsfRouteAffinityKVLoader.class);

    private final String namespaceId;

    private final boolean fetchGlobal;

    /**
     * Index of the last response handled; it is sent back in QueryParams so Consul holds the
     * request until its index moves past this value or the wait runs out.
     */
    private Long routeAffinityIndex = -1L;

    private TsfConsulClient client;

    /**
     * Blocking-query wait passed to QueryParams, which ecwid takes in seconds.
     */
    private Integer watchTime = 55;

    public TsfRouteAffinityKVLoader(String namespaceId, boolean fetchGlobal, TsfConsulClient client) {
        this.namespaceId = namespaceId;
        this.fetchGlobal = fetchGlobal;
        this.client = client;
    }

    public void execute() {

        try {

            String routeAffinityKey = String.format("/v1/kv/affinity/%s/data", namespaceId);
            logger.trace("tsf route affinity, consul kv namespace, getKey: {}", routeAffinityKey);
            // DEF_AND_GLOBAL asks Consul for the global namespace's entry alongside the local one;
            // without fetchGlobal no nsType parameter is built.
            SingleUrlParameters parameters = fetchGlobal ? new SingleUrlParameters("nsType", "DEF_AND_GLOBAL") : null;
            SingleUrlParameters tokenParameters = new SingleUrlParameters("token", TsfRouteAutoConfiguration.getAclToken());

            if (routeAffinityIndex == null) {
                routeAffinityIndex = -1L;
                logger.info("tsf route affinity reset key:{}, index: {}", routeAffinityKey, routeAffinityIndex);
            }

            RawResponse response = client.consulRawClient().makeGetRequest(routeAffinityKey, tokenParameters, parameters, new QueryParams(watchTime, routeAffinityIndex));
            logger.trace("tsf route affinity, consul kv namespace, response: {}", response);

            // A response with no Consul index is only logged and the stored index stays as it was,
            // so the next call repeats the same query.
            if (Objects.nonNull(response.getConsulIndex())) {

                // An unchanged index means the wait timed out with no new data, so nothing is
                // refreshed.
                if (!Objects.equals(routeAffinityIndex, response.getConsulIndex())) {

                    // The index advances before the status and body are checked, so a 404 or a
                    // parse failure is not retried until the data changes again.
                    routeAffinityIndex = response.getConsulIndex();

                    if (response.getStatusCode() == 200) {

                        if (response.getContent() != null) {

                            logger.info("tsf route affinity, consul kv namespace, value: {}", response.getContent());
                            // Parse and refresh failures are caught here, so they skip the error
                            // sleep in the outer handler.
                            try {

                                List<RouteAffinity> routeAffinityList = parseResponse(response);
                                if (fetchGlobal) {

                                    int size = routeAffinityList.size();
                                    // Two entries, e.g. local "ns-a" and another "ns-g": "ns-g" is
                                    // recorded as the global namespace, then both are refreshed,
                                    // each under the local namespaceId key.
                                    if (size == 2) {
                                        //都有配置，直接刷新
                                        routeAffinityList.forEach(routeAffinity -> {
                                            if (!routeAffinity.getNamespaceId().equals(namespaceId)) {
                                                //非本地命名空间，记录为全局命名空间
                                                TsfRouteAffinityManager.recordGlobalNamespaceId(routeAffinity.getNamespaceId());
                                            }
                                            logger.info("tsf route affinity, namespace:{}, affinity: {}", routeAffinity.getNamespaceId(), routeAffinity.getAffinity());
                                            TsfRouteAffinityManager.refreshAffinity(namespaceId, routeAffinity);
                                        });
                                    } else if (size == 1) {
                                        //一个，更新，删除另外一个没有的就行
                                        RouteAffinity routeAffinity = routeAffinityList.get(0);
                                        // One entry: if it belongs to the recorded global
                                        // namespace the local affinity is dropped, otherwise the
                                        // global one is, and the entry that came back is then
                                        // refreshed.
                                        if (routeAffinity.getNamespaceId().equals(TsfRouteAffinityManager.getGlobalNamespaceId())) {
                                            TsfRouteAffinityManager.removeAffinity(namespaceId);
                                        } else {
                                            TsfRouteAffinityManager.removeAffinity(TsfRouteAffinityManager.getGlobalNamespaceId());
                                        }
                                        TsfRouteAffinityManager.refreshAffinity(namespaceId, routeAffinity);

                                    } else if (size == 0) {
                                        // No entries means both namespaces have no affinity
                                        // configured any more.
                                        TsfRouteAffinityManager.removeAffinity(namespaceId);
                                        TsfRouteAffinityManager.removeAffinity(TsfRouteAffinityManager.getGlobalNamespaceId());
                                    } else {
                                        logger.error("tsf route affinity size error, size={}", size);
                                    }
                                } else {
                                    // Without fetchGlobal only the first entry is used; an empty
                                    // list throws here and is logged by the handler below.
                                    RouteAffinity routeAffinity = routeAffinityList.get(0);
                                    logger.info("tsf route affinity, namespace:{}, affinity: {}", namespaceId, routeAffinity.getAffinity());
                                    TsfRouteAffinityManager.refreshAffinity(namespaceId, routeAffinity);
                                }
                            } catch (Exception ex) {
                                logger.error("tsf route affinity load error, ex", ex);
                            }
                        }

                    } else if (response.getStatusCode() == 404) {
                        // A 404 means the key is gone; only the local namespace's affinity is
                        // removed.
                        TsfRouteAffinityManager.removeAffinity(namespaceId);
                    }
                } else {
                    logger.debug("[TSF Route Affinity] Consul data is not changed");
                }
            } else {
                logger.warn("[TSF Route Affinity] Consul data is abnormal. {}", response);
            }

        } catch (Exception e) {
            // Sleeping after an error keeps the caller from re-querying Consul in a tight loop; a
            // non-numeric property value throws and is logged below.
            logger.error("error in TsfRouteAffinityKVLoader", e);
            try {
                String value = System.getProperty("consulErrorSleep", "60000");
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                logger.error("error in sleep, msg: " + e1.getMessage());
            }
        }
    }

    /**
     * The content is a JSON array of Consul KV entries; each entry's base64-decoded value is read
     * as YAML into plain maps and lists, then Jackson converts that to a RouteAffinity, ignoring
     * properties the class does not have.
     */
    private List<RouteAffinity> parseResponse(RawResponse response) {

        Representer representer = new Representer();
        representer.addClassTag(RouteAffinity.class, Tag.MAP);
        //假如你的yaml配置文件包含多余的属性时，加上这一句会更安全
        representer.getPropertyUtils().setSkipMissingProperties(true);
        Yaml yaml = new Yaml(new SafeConstructor(), representer);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<GetValue> valueList = GsonFactory.getGson().fromJson(response.getContent(), new TypeToken<List<GetValue>>() {
        }.getType());
        List<RouteAffinity> routeAffinityList = Lists.newArrayList();
        valueList.forEach(value -> {
            RouteAffinity routeAffinity = mapper.convertValue(yaml.load(value.getDecodedValue()), RouteAffinity.class);
            logger.info("tsf route affinity, namespace:{}, affinity: {}", namespaceId, routeAffinity.getAffinity());
            routeAffinityList.add(routeAffinity);

        });
        return routeAffinityList;
    }

    /**
     * execute already catches Exception, so this handler applies the same log-and-sleep only to
     * anything that still escapes it.
     */
    @Override
    public void run() {
        try {
            execute();

        } catch (Exception e) {
            logger.error("error in TsfRouteAffinityKVLoader", e);
            try {
                String value = System.getProperty("consulErrorSleep", "60000");
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                logger.error("error in sleep, msg: " + e1.getMessage());
            }
        }
    }
}
