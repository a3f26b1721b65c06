/*
 * Checks that a StaticUPSFilter built from a set of names hands a matching secret to its consumer
 * as a GCPServiceInfo whose id is the configured name. Each test builds a SecretName in project
 * "prj" and passes it, with a mocked SecretManagerTemplate, to the filter's accept. It then
 * records the id the consumer receives and compares it with the expected one. The cases cover an
 * exact name, a name followed by a "-secret" or "_secret" tail, and names where the secret and the
 * configured entry differ only by '-' versus '_'; in every case the expected id is the configured
 * spelling.
 */
package org.springframework.cloud;

import com.google.cloud.secretmanager.v1.SecretName;
import com.google.cloud.spring.secretmanager.SecretManagerTemplate;

import java.util.Collections;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Test of a static UPS filter.
 */
class StaticUPSFilterTest {
    /**
     * Recreated by before() ahead of every test, so stubbing never carries over from one test to
     * the next.
     */
    SecretManagerTemplate template;

    @BeforeEach
    public void before() {
        template = Mockito.mock(SecretManagerTemplate.class);
        // Any string argument gets the decimal text of its hash, so the filter can read a secret
        // without a real service; the same path always yields the same value and different paths
        // usually differ.
        Mockito.when(template.getSecretString(ArgumentMatchers.anyString())).then(new Answer<String>() {
            @Override
            public String answer(InvocationOnMock invocation) throws Throwable {
                return Integer.toString(Objects.hash(invocation.getArguments()));
            }
        });
    }

    @Test
    public void raw() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("pg")
                .build();

        StaticUPSFilter filter = new StaticUPSFilter(Collections.singleton("pg"));

        // MutableObject lets the anonymous consumer, which can only capture effectively final
        // locals, record the id it is given.
        final MutableObject<String> acceptedId = new MutableObject<>();
        // The assertion reads the value right after accept returns, so the test relies on the
        // consumer being called before accept returns.
        filter.accept(secretName, template, new Consumer<GCPServiceInfo>() {
            @Override
            public void accept(GCPServiceInfo t) {
                acceptedId.setValue(t.getId());
            }
        });
        // acceptedId stays null if the consumer is never called, so this also checks that the filter
        // accepted the secret.
        Assertions.assertEquals("pg", acceptedId.getValue());
    }

    @Test
    public void withTildaSecret() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("pg-secret")
                .build();

        // The configured name "pg" is a prefix of the secret "pg-secret"; the test expects the
        // "-secret" tail to be dropped, leaving "pg" as the id.
        StaticUPSFilter filter = new StaticUPSFilter(Collections.singleton("pg"));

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
    public void withUnderscoreSecret() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("pg_secret")
                .build();

        // Same as the dash case but with an underscore tail: "pg_secret" is expected to give the
        // id "pg".
        StaticUPSFilter filter = new StaticUPSFilter(Collections.singleton("pg"));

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
    public void withTilda() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("pg-owner")
                .build();

        // The secret is spelled with '-' but configured with '_'; the expected id "pg_owner" shows
        // that the configured spelling is what gets reported.
        StaticUPSFilter filter = new StaticUPSFilter(Collections.singleton("pg_owner"));

        final MutableObject<String> acceptedId = new MutableObject<>();
        filter.accept(secretName, template, new Consumer<GCPServiceInfo>() {
            @Override
            public void accept(GCPServiceInfo t) {
                acceptedId.setValue(t.getId());
            }
        });
        Assertions.assertEquals("pg_owner", acceptedId.getValue());
    }

    @Test
    public void withUnderscore() {
        SecretName secretName = SecretName.newBuilder()
                .setProject("prj")
                .setSecret("pg_owner")
                .build();

        // The reverse of withTilda: the secret "pg_owner" against the configured "pg-owner" is
        // expected to give the id "pg-owner".
        StaticUPSFilter filter = new StaticUPSFilter(Collections.singleton("pg-owner"));

        final MutableObject<String> acceptedId = new MutableObject<>();
        filter.accept(secretName, template, new Consumer<GCPServiceInfo>() {
            @Override
            public void accept(GCPServiceInfo t) {
                acceptedId.setValue(t.getId());
            }
        });
        Assertions.assertEquals("pg-owner", acceptedId.getValue());
    }
}
