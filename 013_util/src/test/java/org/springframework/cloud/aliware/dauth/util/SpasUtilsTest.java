/*
 * Checks when a provider verifies signed calls and that headers signed by SpasUtils verify only
 * while unchanged. The identity used for signing comes from system properties set once before all
 * tests. After each test the auth switches are cleared and the needAuthInited flag is reset, so
 * the next isCheckAuth call decides from scratch with the environment it is given.
 */
package org.springframework.cloud.aliware.dauth.util;

import java.util.Collection;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpasUtilsTest {

    @BeforeAll
    static void identity() {
        System.setProperty(Constants.TENANT_ID, "tenant1");
        System.setProperty("spas.accessKey", "ak1");
        System.setProperty("spas.secretKey", "sk1");
        System.setProperty("project.name", "demo");
    }

    @AfterEach
    void reset() {
        System.clearProperty("needAuth");
        System.clearProperty("isAppConsumer");
        // Clearing this flag lets the next isCheckAuth call decide again, which is why the first
        // test calls reset() between calls with different environments.
        SpasUtils.needAuthInited.set(false);
    }

    @Test
    void providerChecksUnlessConsumerOrSwitchedOff() {
        // An empty environment means a provider, which checks.
        assertTrue(DAuthUtils.isCheckAuth(new MockEnvironment()));
        reset();
        // Consumer mode turns the check off.
        assertFalse(DAuthUtils.isCheckAuth(new MockEnvironment().withProperty(Constants.EDAS_DAUTH_CONSUMER_MODE_KEY, "true")));
        reset();
        // A needAuth=false system property wins over the enable key set to true.
        System.setProperty("needAuth", "false");
        assertFalse(DAuthUtils.isCheckAuth(new MockEnvironment().withProperty(Constants.EDAS_DAUTH_ENABLE_KEY, "true")));
    }

    @Test
    void signedHeadersVerifyAndATamperedSignatureIsRefused() throws Exception {
        assertTrue(DAuthUtils.isCheckAuth(new MockEnvironment()));
        // Maps each header name to its values; first() takes the first value of one header.
        Map<String, Collection<String>> headers = SpasUtils.getAuthHeadersArgs();
        String signature = first(headers, Constants.API_SIGNATURE);
        assertEquals("demo", first(headers, Constants.API_APPNAME));

        // Handing back the exact signed values verifies.
        assertTrue(SpasUtils.verifyPermission(first(headers, Constants.API_TENANT), signature,
                first(headers, Constants.API_ACCESS_KEY), first(headers, Constants.API_TIMESTAMP), "demo"));
        // Changing the signature by a single leading character is refused with this message.
        Exception refused = assertThrows(Exception.class, () -> SpasUtils.verifyPermission("tenant1", "x" + signature,
                "ak1", first(headers, Constants.API_TIMESTAMP), "demo"));
        assertEquals("Signature verification failed.", refused.getMessage());
        // The same signature under another tenant is refused too, so the tenant is part of what is
        // signed.
        assertThrows(Exception.class, () -> SpasUtils.verifyPermission("other", signature,
                "ak1", first(headers, Constants.API_TIMESTAMP), "demo"));
    }

    /**
     * If the header is absent, get returns null and the call throws NullPointerException, which
     * fails the test.
     */
    private static String first(Map<String, Collection<String>> headers, String name) {
        return headers.get(name).iterator().next();
    }
}
