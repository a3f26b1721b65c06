/*
 * Seeds a valid and an invalid rule into an in-JVM Consul, starts only
 * TsfCircuitBreakerAutoConfiguration against it, and then edits and deletes the valid rule while
 * the context runs. Each step is observed through the isolation level that the singleton
 * CircuitBreakerService reports for ns-kv/orders. The loader applies KV changes asynchronously, so
 * every check goes through await, which polls instead of asserting at once.
 */
package org.springframework.cloud.tsf.circuitbreaker.rule;

import com.ecwid.consul.v1.ConsulClient;

import consul.standin.ConsulStandIn;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.config.TsfCircuitBreakerAutoConfiguration;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The auto-configured loader against the in-JVM Consul: a new rule, a rule whose updateTime changed, and a
 * removed rule reach CircuitBreakerService; an invalid one is dropped.
 */
class TsfCircuitBreakerConsulKVLoaderTest {

    /**
     * The two slots are the isolation level and updateTime; quoting updateTime keeps it a YAML
     * string.
     */
    static final String RULE = "targetNamespaceId: ns-kv\ntargetServiceName: orders\nisolationLevel: %s\nupdateTime: '%s'\n";

    @Test
    void rulesFollowConsulKv() throws Exception {
        ConsulStandIn consul = ConsulStandIn.start(0, null);
        ConsulClient client = new ConsulClient("127.0.0.1", consul.getPort());
        CircuitBreakerService service = CircuitBreakerService.getInstance();
        Supplier<TsfCircuitBreakerIsolationLevelEnum> level = () -> service.getServiceCircuitIsolationLevel("ns-kv", "orders");
        try {
            client.setKVValue("circuitbreaker/ns-kv/kv-app/orders", String.format(RULE, "SERVICE", "1"));
            // A failureRateThreshold of 150 lies outside the 0–100 percent range, so this rule is
            // expected to be dropped; the check inside the run asserts that payments gets no
            // level.
            client.setKVValue("circuitbreaker/ns-kv/kv-app/payments", "targetNamespaceId: ns-kv\ntargetServiceName: payments\nfailureRateThreshold: 150\n");
            new ApplicationContextRunner()
                    .withConfiguration(AutoConfigurations.of(TsfCircuitBreakerAutoConfiguration.class))
                    .withPropertyValues("tsf_namespace_id=ns-kv", "spring.application.name=kv-app",
                            "spring.cloud.consul.host=127.0.0.1", "spring.cloud.consul.port=" + consul.getPort())
                    .run(context -> {
                        await(level, TsfCircuitBreakerIsolationLevelEnum.SERVICE);
                        assertEquals(null, service.getServiceCircuitIsolationLevel("ns-kv", "payments"));
                        // Both isolationLevel and updateTime change here; bumping updateTime from
                        // 1 to 2 is what marks the rule as changed.
                        client.setKVValue("circuitbreaker/ns-kv/kv-app/orders", String.format(RULE, "API", "2"));
                        await(level, TsfCircuitBreakerIsolationLevelEnum.API);
                        client.deleteKVValue("circuitbreaker/ns-kv/kv-app/orders");
                        // Deleting the key must remove the rule, so the level falls back to null.
                        await(level, null);
                    });
        } finally {
            // Runs in finally so Consul stops even when an assertion inside the context run fails.
            consul.stop();
        }
    }

    private static void await(Supplier<TsfCircuitBreakerIsolationLevelEnum> level, TsfCircuitBreakerIsolationLevelEnum expected) throws InterruptedException {
        // Polls up to 50 times at 100 ms (about 5 s). The reference comparison is enough because
        // enum constants and null are singletons. The final assertEquals reports the last value
        // seen if the wait ran out.
        for (int i = 0; i < 50 && level.get() != expected; i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, level.get());
    }
}
