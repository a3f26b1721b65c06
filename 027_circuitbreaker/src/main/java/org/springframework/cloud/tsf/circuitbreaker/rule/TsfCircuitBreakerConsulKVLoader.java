/*
 * Polls Consul for the circuit breaker rules of the current namespace and application and pushes
 * the changes to the CircuitBreakerService singleton. syncCircuitBreakerRule is scheduled with a
 * fixedDelay of 1000 ms and issues a blocking KV query with the last seen index. When the index
 * moves, each value under the key prefix is parsed from YAML into a CircuitBreakerRule, validated
 * and keyed by target namespace and service. The new map is then compared with the previous one:
 * missing rules are disabled, added rules and rules whose update time changed are sent as updates,
 * and the new map replaces the old.
 */
package org.springframework.cloud.tsf.circuitbreaker.rule;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.config.TsfCircuitBreakerAutoConfiguration;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 定时拉取熔断规则
 *
 */
@EnableTsfScheduling
public class TsfCircuitBreakerConsulKVLoader {

    private static final Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerConsulKVLoader.class);

    /**
     * Last applied rules, keyed by CircuitBreakerUtil.append of target namespace and service; it
     * is refilled in place, so the getter always hands out this same map object.
     */
    Map<String, CircuitBreakerRule> circuitBreakerRuleMap = new HashMap<>();

    /**
     * Starts at -1 so the first response carrying any other index triggers a full load.
     */
    private Long circuitBreakerRuleIndex = -1L;

    private TsfConsulClient consulClient;

    /**
     * Passed as the wait time of each blocking KV query.
     */
    private Integer watchTime = 55;

    public TsfCircuitBreakerConsulKVLoader(TsfConsulClient client) {
        this.consulClient = client;
    }

    @SuppressWarnings("unchecked")
	@TsfScheduled(fixedDelay = 1000L)
    public void syncCircuitBreakerRule() {
    	try {
    		if (circuitBreakerRuleIndex == null) {
                circuitBreakerRuleIndex = -1L;
                logger.info(String.format("[TSF CIRCUIT BREAKER] tsf circuit breaker rule reset key:%s, index: %s",
                		getCircuitBreakerRuleKey(), circuitBreakerRuleIndex));
            }

            logger.debug(String.format("[TSF CIRCUIT BREAKER] tsf circuit breaker rule, consul kv namespace, getKey: %s", getCircuitBreakerRuleKey()));
            Response<List<GetValue>> response = consulClient.consulClient().getKVValues(getCircuitBreakerRuleKey(),
            		TsfCircuitBreakerAutoConfiguration.getAclToken(), new QueryParams(watchTime, circuitBreakerRuleIndex));

            logger.debug(String.format("[TSF CIRCUIT BREAKER] tsf circuit breaker rule, consul kv namespace, response: %s", response));
            // A response without an index is logged and leaves both the index and the rules
            // untouched.
            if (Objects.nonNull(response.getConsulIndex())) {
                // An unchanged index means the rules have not changed since the last load, so
                // nothing is parsed again.
                if (!Objects.equals(circuitBreakerRuleIndex, response.getConsulIndex())) {
                	circuitBreakerRuleIndex = response.getConsulIndex();
                	logger.debug(String.format("[TSF CIRCUIT BREAKER LOADER] TSF circuit breaker loader start NEW round, circuitBreakerRuleIndex: %s", circuitBreakerRuleIndex));
                    List<GetValue> getValues = response.getValue();
                    Map<String, CircuitBreakerRule> newCircuitBreakerRuleMap = new HashMap<>();
                    // SafeConstructor limits YAML loading to standard maps, lists and scalars.
                    Yaml yaml = new Yaml(new SafeConstructor());
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    if (!CollectionUtils.isEmpty(getValues)) {
                        for (GetValue circuitBreakerConsulValue : getValues) {
                            if (circuitBreakerConsulValue != null) {
                                String decodedValue = circuitBreakerConsulValue.getDecodedValue();

                                logger.info(String.format("[TSF CIRCUIT BREAKER LOADER] tsf circuit breaker rule, consul kv service, value: %s",
                                        decodedValue));
                                // Empty values are skipped and so count as absent rules in the
                                // comparison below.
                                if (StringUtils.isEmpty(decodedValue)) {
                                    continue;
                                }
                                try {
                                    // The YAML is turned into a generic object, written out as
                                    // JSON and read back so Jackson binds it to
                                    // CircuitBreakerRule, ignoring unknown properties.
                                    String circuitBreakerJsonString = mapper.writeValueAsString(yaml.load(decodedValue));
                                    CircuitBreakerRule circuitBreakerRule = mapper.readValue(
                                            circuitBreakerJsonString, new TypeReference<CircuitBreakerRule>() {
                                            });
                                    // A rule that fails validation is left out of the new map, so
                                    // an existing rule for the same target is disabled below
                                    // rather than kept.
                                    if (!circuitBreakerRule.validate()) {
                                        logger.info(String.format(
                                                "[TSF CIRCUIT BREAKER LOADER WARN] Validate circuit breaker rule failed. rule: %s",
                                                circuitBreakerRule));
                                        continue;
                                    }
                                    // Two values with the same namespace and service key leave
                                    // only the later one in the map.
                                    newCircuitBreakerRuleMap.put(
                                    		CircuitBreakerUtil.append(circuitBreakerRule.getTargetNamespaceId(), circuitBreakerRule.getTargetServiceName()),
                                            circuitBreakerRule);
                                } catch (Exception ex) {
                                    logger.error("[TSF CIRCUIT BREAKER LOADER ERROR] tsf circuit breaker rule load error. Key path:" + circuitBreakerConsulValue.getKey(), ex);
                                }
                            }
                        }
                    }
                    logger.debug(String.format("[TSF CIRCUIT BREAKER LOADER] Index = %s, Start compare old and new rule.", circuitBreakerRuleIndex));
                    List<CircuitBreakerRule> newRules = new ArrayList<>();
                    // For example, with old rules A and B and new rules A with a new update time
                    // plus C, B is disabled while A and C are sent to updateCircuitBreakerRule; an
                    // A with the same update time would not be sent.
                    for (Map.Entry<String, CircuitBreakerRule> entry : circuitBreakerRuleMap.entrySet()) {
                        String cbKey = entry.getKey();
                        String targetServiceName = entry.getValue().getTargetServiceName();
                        String targetNamespaceId = entry.getValue().getTargetNamespaceId();
                        CircuitBreakerRule oldRule = entry.getValue();
                        CircuitBreakerRule newRule = newCircuitBreakerRuleMap.get(cbKey);
                        logger.info("[TSF CIRCUIT BREAKER LOADER] Index = {}, Old rule : {},  new rule {}.", circuitBreakerRuleIndex, oldRule, newRule);
                        if (newRule == null) {
                            logger.info("[TSF CIRCUIT BREAKER LOADER] Ready to disable rule. targetNamespaceId: {}, targetServiceName: {}", targetNamespaceId, targetServiceName);
                            CircuitBreakerService.getInstance().disableCircuitBreaker(targetNamespaceId, targetServiceName);
                            continue;
                        }
                        
                        // Objects.equals treats two null update times as unchanged.
                        if (!Objects.equals(newRule.getUpdateTime(), oldRule.getUpdateTime())) {
                            newRule.setEffectTime(System.currentTimeMillis());
                            newRules.add(newRule);
                        }
                    }
                    for (Map.Entry<String, CircuitBreakerRule> entry: newCircuitBreakerRuleMap.entrySet()) {
                        String cbKey = entry.getKey();
                        CircuitBreakerRule newRule = entry.getValue();
                        
                        CircuitBreakerRule oldRule = circuitBreakerRuleMap.get(cbKey);
                        if (oldRule == null) {
                            newRule.setEffectTime(System.currentTimeMillis());
                            newRules.add(newRule);
                        }
                    }
                    // Called on every index change, with an empty list when there are only
                    // removals or no effective changes.
                    CircuitBreakerService.getInstance().updateCircuitBreakerRule(newRules);
                    // The snapshot is replaced after the service calls, so the next round compares
                    // against the rules parsed in this one.
                    circuitBreakerRuleMap.clear();
                    circuitBreakerRuleMap.putAll(newCircuitBreakerRuleMap);
                } else {
                    logger.debug("[TSF CIRCUIT BREAKER] Consul data is not changed");
                }
            } else {
                logger.warn("[TSF CIRCUIT BREAKER] Consul data is abnormal. {}", response);
            }
        } catch (Exception e) {
            logger.error("[TSF CIRCUIT BREAKER LOADER ERROR] tsf circuit breaker rule load error. Key path:" + getCircuitBreakerRuleKey(), e);
            try {
            	// After any failure the loop sleeps for consulErrorSleep milliseconds, 60000 by
            	// default; a non-numeric value makes Long.valueOf throw, which is logged and skips
            	// the sleep.
            	final String value = System.getProperty("consulErrorSleep", "60000");
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                logger.error("error in sleep, msg: " + e1.getMessage());
            }
        }
        
    }

    private String getCircuitBreakerRuleKey() {
        // For namespace ns and application app this yields the prefix circuitbreaker/ns/app/, and
        // every key under it is read.
        return String.format("circuitbreaker/%s/%s/",
        		TsfCircuitBreakerAutoConfiguration.getNamespaceId(),
        		TsfCircuitBreakerAutoConfiguration.getApplicationName());
    }

    public Map<String, CircuitBreakerRule> getCircuitBreakerRuleMap() {
        return circuitBreakerRuleMap;
    }

}
