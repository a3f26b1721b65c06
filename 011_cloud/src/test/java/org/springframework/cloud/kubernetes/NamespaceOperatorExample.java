/*
 * Runnable demo of NamespaceOperator against fabric8's in-memory Kubernetes mock server in CRUD
 * mode. It creates a namespace, adds a label and an annotation, prints every listed namespace,
 * deletes the namespace, and prints how many remain.
 */
package org.springframework.cloud.kubernetes;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import java.util.Collections;
import java.util.HashMap;
import okhttp3.mockwebserver.MockWebServer;

/** Example: namespace operations against an in-JVM Kubernetes API server (CRUD mock). */
public class NamespaceOperatorExample {

    public static void main(String[] args) {
        // The CRUD dispatcher stores created objects, so later reads and patches see earlier
        // writes.
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(), false);
        server.init();
        // The client takes the mock server's configuration. try-with-resources closes the client
        // before finally stops the server.
        try (DefaultKubernetesClient client = new DefaultKubernetesClient(server.createClient().getConfiguration())) {
            NamespaceOperator operator = new NamespaceOperator();
            operator.create(client, "demo");
            operator.addLabels(client, "demo", Collections.singletonMap("env", "dev"));
            operator.addAnnotations(client, "demo", Collections.singletonMap("owner", "ops"));
            for (Namespace namespace : operator.list(client)) {
                System.out.println(namespace.getMetadata().getName() + " labels=" + namespace.getMetadata().getLabels()
                        + " annotations=" + namespace.getMetadata().getAnnotations());
            }
            operator.delete(client, "demo");
            System.out.println("after delete: " + operator.list(client).size() + " namespaces");
        } finally {
            // Runs even if an operation throws, so the mock server always shuts down.
            server.destroy();
        }
    }
}
