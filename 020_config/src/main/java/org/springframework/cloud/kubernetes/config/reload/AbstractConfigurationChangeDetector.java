/*
 * Base for detectors that compare Kubernetes-backed property sources and trigger a reload through
 * a pluggable update strategy. It offers subclasses find methods that locate sources in the
 * environment. The changed method compares two sources and also publishes a ConfigMapEvent through
 * the injected application context. Two reloadProperties overloads run the strategy. uploadConfigs
 * writes a snapshot of a source into a shared statistics ConfigMap in the client's namespace.
 */
package org.springframework.cloud.kubernetes.config.reload;

import com.alibaba.fastjson.JSON;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.kubernetes.config.event.ConfigMapEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.util.StringUtils;

/**
 * 配置变更检测的基类
 */
public abstract class AbstractConfigurationChangeDetector {

	/**
	 * The single ConfigMap per namespace that collects every client's reported configuration, each
	 * under its own key.
	 */
	private static final String CONFIG_STATISTICS_CONFIGMAP_NAME = "cloud-config-statistics-cm";


	protected Log log = LogFactory.getLog(getClass());

	/**
	 * 当前上下文环境
	 */
	protected ConfigurableEnvironment environment;

	protected ConfigReloadProperties properties;

	protected KubernetesClient kubernetesClient;

	protected ConfigurationUpdateStrategy strategy;

	/**
	 * Field-injected rather than passed to the constructor, so it is available only after
	 * construction; changed() needs it to publish events.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	public AbstractConfigurationChangeDetector(ConfigurableEnvironment environment,
											   ConfigReloadProperties properties, KubernetesClient kubernetesClient,
											   ConfigurationUpdateStrategy strategy) {
		this.environment = environment;
		this.properties = properties;
		this.kubernetesClient = kubernetesClient;
		this.strategy = strategy;
	}

	/**
	 * Runs when the bean is destroyed and closes the client that was passed to the constructor.
	 */
	@PreDestroy
	public void shutdown() {
		this.kubernetesClient.close();
	}

	public void reloadProperties() {
		log.info("Reloading using strategy: " + this.strategy.getName());
		this.strategy.reload();
	}

	/**
	 * Logs each key and value of the given source only when showConfig is enabled, then reloads
	 * exactly like the no-argument overload.
	 */
	public void reloadProperties(MapPropertySource mapPropertySource) {
		if (this.properties.isShowConfig()) {
			log.info("Changed in namespace : " + this.kubernetesClient.getNamespace());
			Map<String, Object> map = mapPropertySource.getSource();
			Set<Map.Entry<String, Object>> entries = map.entrySet();
			for (Map.Entry<String, Object> entry : entries) {
				log.info("Configs Published   Key: " + entry.getKey() + "  Value:  " + entry.getValue());
			}
		}
		log.info("Reloading using strategy: " + this.strategy.getName());
		this.strategy.reload();
	}

	/**
	 * 上报客户端的配置信息
	 *
	 * @param mapPropertySource configs
	 */
	public void uploadConfigs(MapPropertySource mapPropertySource) {
		// A null source does nothing. Each call replaces only this client's entry, keyed
		// namespace_project_configmap. For example, with namespace dev, no PROJECT_NAME and config
		// name App-Order-Config, the key is dev_order_app-order-config. A missing config name, or
		// one without a hyphen, throws inside the try and ends as a logged warning, as does any
		// client failure.
		if (mapPropertySource != null) {
			String namespace = this.kubernetesClient.getNamespace();
			try {
				String projectName = environment.getProperty("PROJECT_NAME");
				String configmapName = environment.getProperty("spring.cloud.kubernetes.config.name").toLowerCase();
				String projectId;
				if (!StringUtils.isEmpty(projectName)) {
					projectId = projectName;

				} else {
					//未配置 PROJECT_NAME 时取 configmap 名中的第二段
					projectId = configmapName.split("-")[1];
				}
				String key = String.format("%s%s%s%s%s", namespace, "_", projectId, "_", configmapName);
				ConfigMap statisticsCm = this.kubernetesClient.configMaps().inNamespace(namespace).withName(CONFIG_STATISTICS_CONFIGMAP_NAME).get();
				log.info("上报客户端配置");
				Map<String, Object> configs = new HashMap<>();
				configs.put("timestamp", System.currentTimeMillis());
				configs.put("configs", mapPropertySource.getSource());
				if (statisticsCm == null) {
					statisticsCm = new io.fabric8.kubernetes.api.model.ConfigMap();
					ObjectMeta objectMeta = new ObjectMeta();
					objectMeta.setNamespace(namespace);
					objectMeta.setName(CONFIG_STATISTICS_CONFIGMAP_NAME);
					statisticsCm.setMetadata(objectMeta);
					Map<String, String> data = new HashMap<>();
					data.put(key, JSON.toJSONString(configs));
					statisticsCm.setData(data);
				} else {
					// Existing data is reused so other clients' keys are kept; a ConfigMap without
					// data gets a fresh map.
					Map<String, String> data = statisticsCm.getData();
					if (data == null) {
						data = new HashMap<>();
					}
					data.put(key, JSON.toJSONString(configs));
					statisticsCm.setData(data);
				}
				this.kubernetesClient.configMaps().inNamespace(namespace).createOrReplace(statisticsCm);
			} catch (Exception e) {
				log.warn("客户端配置上报失败", e);
			}
		}
	}

	/**
	 * The same instance or equal contents are unchanged; one null side is a change. An event is
	 * published only when both sides are present and their contents differ.
	 */
	protected boolean changed(MapPropertySource previous, MapPropertySource current) {
		if (previous == current) {
			return false;
		}
		if (previous == null || current == null) {
			return true;
		}
		Map previousSource = previous.getSource();
		Map currentSource = current.getSource();

		if (Objects.equals(previousSource, currentSource)) {
			return false;
		}
		// The event source is a fresh Object, so listeners cannot tell which detector sent it;
		// they read the two sources carried by the event.
		applicationContext.publishEvent(new ConfigMapEvent(new Object(), previous, current));
		return true;
	}

	/**
	 * Returns the first match in findPropertySources order, or null when there is none; several
	 * matches add only a warning.
	 */
	protected <S extends PropertySource<?>> S findPropertySource(Class<S> sourceClass) {
		List<S> sources = findPropertySources(sourceClass);
		if (sources.size() == 0) {
			return null;
		}
		if (sources.size() > 1) {
			log.warn("Found more than one property source of type " + sourceClass);
		}
		return sources.get(0);
	}

	protected <S extends PropertySource<?>> List<S> findPropertySources(
			Class<S> sourceClass) {

		List<S> managedSources = new LinkedList<>();
		// Breadth-first walk: top-level sources are checked in environment order, and each
		// composite's children are appended to the end of the queue. Composites are expanded,
		// never returned, even when they match sourceClass.
		LinkedList<PropertySource<?>> sources = toLinkedList(this.environment.getPropertySources());
		while (!sources.isEmpty()) {
			PropertySource<?> source = sources.pop();
			if (source instanceof CompositePropertySource) {
				CompositePropertySource comp = (CompositePropertySource) source;
				sources.addAll(comp.getPropertySources());
			} else if (sourceClass.isInstance(source)) {
				managedSources.add(sourceClass.cast(source));
			}
		}
		return managedSources;
	}

	private <E> LinkedList<E> toLinkedList(Iterable<E> it) {
		LinkedList<E> list = new LinkedList<>();
		for (E e : it) {
			list.add(e);
		}
		return list;
	}

}
