/*
 * Runs Kubernetes namespace operations through a fabric8 client that the caller passes in:
 * listing, creating, deleting, and adding or removing labels and annotations. Each method looks up
 * the namespace by name through client.namespaces() and acts on it at once. The class holds no
 * state, so its calls need no order. The edit methods copy the current namespace into a
 * NamespaceBuilder, change only the labels or annotations, and rebuild it, so other fields stay as
 * they were read.
 */
package org.springframework.cloud.kubernetes;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceBuilder;
import io.fabric8.kubernetes.api.model.NamespaceFluent;
import io.fabric8.kubernetes.api.model.NamespaceList;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.dsl.Resource;

import java.util.List;
import java.util.Map;

public class NamespaceOperator {
    public List<Namespace> list(DefaultKubernetesClient client) {
        // Namespaces are cluster-scoped, so this single list call returns every namespace, with no
        // filter applied.
        NamespaceList namespaceList = client.namespaces().list();
        return namespaceList.getItems();
    }

    /**
     *  删除命名空间
     */
    public void delete(DefaultKubernetesClient client, String namespaceName) {
        Resource<Namespace> k8sNamespace = client.namespaces().withName(namespaceName);
        k8sNamespace.delete();
    }

    /**
     *  命名空间添加label
     */
    public void addLabels(DefaultKubernetesClient client, String namespaceName, Map<String, String> labels) {
        Resource<Namespace> k8sNamespace = client.namespaces().withName(namespaceName);
        // addToLabels merges the given map into the existing labels, and any key already present
        // takes the new value.
        k8sNamespace.edit(n -> new NamespaceBuilder(n)
                .editMetadata()
                .addToLabels(labels)
                .endMetadata()
                .build());
    }


    /**
     * 增加注解
     */
    public void addAnnotations(DefaultKubernetesClient client, String namespaceName, Map<String, String> annotations) {
        Resource<Namespace> k8sNamespace = client.namespaces().withName(namespaceName);
        k8sNamespace.edit(n -> new NamespaceBuilder(n)
                .editMetadata()
                .addToAnnotations(annotations)
                .endMetadata()
                .build());
    }

    /**
     *  命名空间删除 注解
     */
    public void deleteAnnotations(DefaultKubernetesClient client, String namespaceName, String annotation) {
        Resource<Namespace> k8sNamespace = client.namespaces().withName(namespaceName);
        // Only this one annotation key is removed; the namespace's other annotations remain.
        k8sNamespace.edit(n -> new NamespaceBuilder(n)
                .editMetadata()
                .removeFromAnnotations(annotation)
                .endMetadata()
                .build());
    }

    /**
     *  删除标签
     */
    public void deleteLabels(DefaultKubernetesClient client, String namespaceName, String label) {
        Resource<Namespace> k8sNamespace = client.namespaces().withName(namespaceName);
        k8sNamespace.edit(n -> new NamespaceBuilder(n)
                .editMetadata()
                .removeFromLabels(label)
                .endMetadata()
                .build());
    }


    /**
     *  创建 命名空间
     */
    public void create(DefaultKubernetesClient client, String namespaceName) {
        try {
            NamespaceBuilder namespace = new NamespaceBuilder();
            namespace.withNewMetadata().withName(namespaceName).endMetadata();
            // With createOrReplace, a namespace that already has this name is replaced instead of
            // causing an error.
            client.namespaces().createOrReplace(namespace.build());
        } catch (Exception e) {
            // Any failure while building or sending the request becomes a RuntimeException with a
            // fixed message, and the original exception is not kept as its cause.
            throw new RuntimeException("命名空间网络异常，请重新设置");
        }
    }
}
