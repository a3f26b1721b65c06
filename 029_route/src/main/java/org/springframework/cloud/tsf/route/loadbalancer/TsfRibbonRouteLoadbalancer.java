/*
 * Zone-aware load balancer that narrows the server list to the servers the route-and-affinity
 * rule's predicate accepts.
 */
package org.springframework.cloud.tsf.route.loadbalancer;

import com.netflix.loadbalancer.Server;
import com.tencent.tsf.discovery.ribbon.TsfZoneAwareLoadBalancer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.rule.TsfRouteRuleAndAffinityRule;
import org.springframework.core.annotation.Order;

@Order(300)
public class TsfRibbonRouteLoadbalancer extends TsfZoneAwareLoadBalancer {
    private static final Logger logger = LoggerFactory.getLogger(TsfRibbonRouteLoadbalancer.class);

    /**
     * One rule instance per load balancer, reused for every filtering call.
     */
    private final TsfRouteRuleAndAffinityRule tsfRouteRule = new TsfRouteRuleAndAffinityRule();

    @Override
    protected List<Server> filterAllServer(final List<Server> servers) {
        // The predicate's result is returned as is, with no fallback to the full list when it
        // comes back empty.
        List<Server> eligibleServers = tsfRouteRule.getPredicate().getEligibleServers(servers);
        if (logger.isDebugEnabled()) {
            logger.debug("all Servers => {} ,\n\t\t eligible Servers => {}", servers, eligibleServers);
        }

        return eligibleServers;
    }
}
