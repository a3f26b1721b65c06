/*
 * Checks how a WildcardUPSFilter, built from an empty first list and a collection of regex
 * Patterns, turns a matching secret into a GCPServiceInfo for its consumer. Each case builds a
 * SecretName in project "prj", calls accept with a mocked SecretManagerTemplate and records the id
 * passed to the consumer. The expected ids are the secret name with its trailing "-secret" or
 * "_secret" part removed. One case also counts consumer calls to check that overlapping patterns
 * give a single result, and two cases pass a third argument, a String mapping function, whose
 * effect shows in the expected id.
 */
package org.springframework.cloud;

import com.google.cloud.secretmanager.v1.SecretName;
import com.google.cloud.spring.secretmanager.SecretManagerTemplate;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Test of a wildcard UPS filter.
 */
class WildcardUPSFilterTest {
    /**
     * Replaced in before() ahead of every test, so each test starts from a fresh mock.
     */
    SecretManagerTemplate template;

    @BeforeEach
    public void before() {
        template = Mockito.mock(SecretManagerTemplate.class);
        // Every string argument is answered with the decimal text of its hash, giving a
        // repeatable, path-dependent secret value without contacting the service.
        Mockito.when(template.getSecretString(ArgumentMatchers.anyString())).then(new Answer<String>() {
            @Override
            public String answer(InvocationOnMock invocation) throws Throwable {
                return Integer.toString(Objects.hash(invocation.getArguments()));
            }
        });
    }

    @Test
    public void secretShouldBeAcceptedOnlyOnce() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("part1-part2-bluedream-secret")
                .build();

        // Three patterns, each a prefix of the secret name, overlap on the same secret. The test
        // expects the id "part1-part2-bluedream", which is the third pattern's text, and exactly
        // one consumer call.
        WildcardUPSFilter filter = new WildcardUPSFilter(Collections.emptyList(), List.of(Pattern.compile("part1-*"), Pattern.compile("part1-part2-*"), Pattern.compile("part1-part2-bluedream")));

        // A mutable counter the anonymous consumer can update; it starts at 0 so that any call,
        // including an extra one, changes the count checked below.
        final AtomicInteger acceptedCount = new AtomicInteger(0);
        final MutableObject<String> acceptedId = new MutableObject<>();
        filter.accept(secretName, template, new Consumer<GCPServiceInfo>() {
            @Override
            public void accept(GCPServiceInfo t) {
                acceptedCount.incrementAndGet();
                acceptedId.setValue(t.getId());
            }
        });
        Assertions.assertEquals("part1-part2-bluedream", acceptedId.getValue());
        // The count catches a consumer call for each matching pattern, which acceptedId alone would hide
        // because it keeps only the last value.
        Assertions.assertEquals(1, acceptedCount.intValue());
    }

    @Test
    public void raw() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("pg")
                .build();

        // An exact pattern "pg" against a secret with no tail; the id is expected to equal the
        // whole secret name.
        WildcardUPSFilter filter = new WildcardUPSFilter(Collections.emptyList(), Collections.singletonList(Pattern.compile("pg")));

        final MutableObject<String> acceptedId = new MutableObject<>();
        filter.accept(secretName, template, new Consumer<GCPServiceInfo>() {
            @Override
            public void accept(GCPServiceInfo t) {
                acceptedId.setValue(t.getId());
            }
        });
        Assertions.assertEquals("pg", acceptedId.getValue());
    }

    @Test
    public void withTildaSecretWildcard() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("ipg-bluedream-secret")
                .build();

        // The "-secret" tail of "ipg-bluedream-secret" is expected to be cut off, leaving
        // "ipg-bluedream" as the id.
        WildcardUPSFilter filter = new WildcardUPSFilter(Collections.emptyList(), Collections.singleton(Pattern.compile("ipg-*")));

        final MutableObject<String> acceptedId = new MutableObject<>();
        filter.accept(secretName, template, new Consumer<GCPServiceInfo>() {
            @Override
            public void accept(GCPServiceInfo t) {
                acceptedId.setValue(t.getId());
            }
        });
        Assertions.assertEquals("ipg-bluedream", acceptedId.getValue());
    }

    @Test
    public void withUnderscoreSecretWildcard() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("ipg_bluedream_secret")
                .build();

        // The third argument is an identity mapping here, so the expected id keeps the secret's
        // underscores: "ipg_bluedream".
        WildcardUPSFilter filter = new WildcardUPSFilter(Collections.emptyList(), Collections.singleton(Pattern.compile("ipg_*")), new Function<String, String>() {
            @Override
            public String apply(String t) {
                return t;
            }
        });

        final MutableObject<String> acceptedId = new MutableObject<>();
        filter.accept(secretName, template, new Consumer<GCPServiceInfo>() {
            @Override
            public void accept(GCPServiceInfo t) {
                acceptedId.setValue(t.getId());
            }
        });
        Assertions.assertEquals("ipg_bluedream", acceptedId.getValue());
    }

    @Test
    public void withTildaWildcard() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("ipg-bluedream-secret")
                .build();

        // The mapping replaces each '-' with '_'. Paired with the underscore pattern "ipg_*" and a
        // dash-named secret, the test expects the id "ipg_bluedream", which is the mapped spelling
        // of "ipg-bluedream".
        WildcardUPSFilter filter = new WildcardUPSFilter(Collections.emptyList(), Collections.singleton(Pattern.compile("ipg_*")), new Function<String, String>() {
            @Override
            public String apply(String t) {
                return t.replace('-', '_');
            }
        });

        final MutableObject<String> acceptedId = new MutableObject<>();
        filter.accept(secretName, template, new Consumer<GCPServiceInfo>() {
            @Override
            public void accept(GCPServiceInfo t) {
                acceptedId.setValue(t.getId());
            }
        });
        Assertions.assertEquals("ipg_bluedream", acceptedId.getValue());
    }

    @Test
    public void withUnderscoreWildcard() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("ipg-bluedream-secret")
                .build();

        // With the two-argument constructor no mapping is given, and the id is expected to keep
        // the secret's dashes.
        WildcardUPSFilter filter = new WildcardUPSFilter(Collections.emptyList(), Collections.singleton(Pattern.compile("ipg-*")));

        final MutableObject<String> acceptedId = new MutableObject<>();
        filter.accept(secretName, template, new Consumer<GCPServiceInfo>() {
            @Override
            public void accept(GCPServiceInfo t) {
                acceptedId.setValue(t.getId());
            }
        });
        Assertions.assertEquals("ipg-bluedream", acceptedId.getValue());
    }
}
