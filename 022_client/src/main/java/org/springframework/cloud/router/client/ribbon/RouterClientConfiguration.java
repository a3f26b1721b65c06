/*
 * Supplies each Ribbon client with a RouterLoadBalanceRule, a ZoneAvoidanceRule subclass, as its
 * load-balancing rule.
 */
package org.springframework.cloud.router.client.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.ZoneAvoidanceRule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RouterClientConfiguration {

    @Bean
    public IRule ribbonRule(@Autowired(required = false)IClientConfig config) {
        ZoneAvoidanceRule rule = new RouterLoadBalanceRule();
        // The rule is set up from the client's config, which may be absent because injection is
        // not required.
        rule.initWithNiwsConfig(config);
        return rule;
    }
}
