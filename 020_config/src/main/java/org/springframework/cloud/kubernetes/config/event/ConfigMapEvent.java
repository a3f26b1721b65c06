/*
 * A Spring application event that carries the property source from before and after a ConfigMap
 * change. It can split the difference into added, updated and deleted keys. Lombok's @Data
 * generates the accessors, and the constructor leaves message unset.
 */
package org.springframework.cloud.kubernetes.config.event;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.context.ApplicationEvent;
import org.springframework.core.env.MapPropertySource;

@Data
public class ConfigMapEvent  extends ApplicationEvent {

	private String message;

	private MapPropertySource previousMap;

	private MapPropertySource currentMap;

	public ConfigMapEvent(Object source, MapPropertySource previousMap, MapPropertySource currentMap) {
		super(source);
		this.previousMap = previousMap;
		this.currentMap = currentMap;
	}
	//按新增、更新、删除分类的配置变更
	public Map<String, Map> getConfigChanges(){
		// Compares the two maps with Guava's Maps.difference and keys the three results by the
		// enum names. For example, previous {a=1,b=2} and current {b=3,c=4} give ADD {c=4}, UPDATE
		// {b=(2, 3)} and DELETE {a=1}. Both sources must be non-null.
		Map<String, Object> previous = previousMap.getSource();
		Map<String, Object> current = currentMap.getSource();
		MapDifference<String, Object> difference = Maps.difference(previous, current);
		//新增的配置
		Map<String, Object> newConfigs = getNewConfigs(difference);
		//更新的配置
		Map<String, MapDifference.ValueDifference<Object>> updatedConfigs = getUpdatedConfigs(difference);
		//删除的配置
		Map<String, Object> deletedConfigs = getDeletedConfigs(difference);
		Map<String, Map> result = new HashMap<String, Map>(3);
		result.put(String.valueOf(EventEnum.ADD), newConfigs);
		result.put(String.valueOf(EventEnum.UPDATE), updatedConfigs);
		result.put(String.valueOf(EventEnum.DELETE), deletedConfigs);
		return result;
	}
	//差分出新的配置
	private Map<String,Object> getNewConfigs(MapDifference<String, Object> difference) {
		return difference.entriesOnlyOnRight();
	}
	//差分出更新的配置
	private Map<String, MapDifference.ValueDifference<Object>> getUpdatedConfigs(MapDifference<String, Object> difference) {
		return difference.entriesDiffering();
	}
	//查分出被删除的配置
	private Map<String,Object> getDeletedConfigs(MapDifference<String, Object> difference) {
		return difference.entriesOnlyOnLeft();
	}

}
