/*
 * Checks NamespaceOperator against fabric8's CRUD mock Kubernetes server. It adds two labels and
 * one annotation, then deletes one label and the annotation by key. The listed namespace must keep
 * only env=dev, and after delete no namespace may be listed.
 */
package org.springframework.cloud.kubernetes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.Test;

class NamespaceOperatorTest {

    @Test
    void managesNamespaces() {
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(), false);
        server.init();
        try (DefaultKubernetesClient client = new DefaultKubernetesClient(server.createClient().getConfiguration())) {
            NamespaceOperator operator = new NamespaceOperator();
            operator.create(client, "team-a");
            Map<String, String> labels = new HashMap<>();
            labels.put("env", "dev");
            labels.put("tier", "web");
            operator.addLabels(client, "team-a", labels);
            operator.addAnnotations(client, "team-a", Collections.singletonMap("owner", "ops"));
            // Removal is by key alone; the tier label's value is not needed.
            operator.deleteLabels(client, "team-a", "tier");
            operator.deleteAnnotations(client, "team-a", "owner");

            // get(0) relies on the mock server starting empty, so the created namespace is the
            // only one listed.
            Namespace namespace = operator.list(client).get(0);
            assertEquals("team-a", namespace.getMetadata().getName());
            assertEquals(Collections.singletonMap("env", "dev"), namespace.getMetadata().getLabels());
            // Accepts either null or an empty map, since removing the last annotation may leave
            // either.
            assertTrue(namespace.getMetadata().getAnnotations() == null
                    || namespace.getMetadata().getAnnotations().isEmpty());

            operator.delete(client, "team-a");
            assertTrue(operator.list(client).isEmpty());
        } finally {
            server.destroy();
        }
    }
}
