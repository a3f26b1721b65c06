/*
 * Spring application event that carries one change of a watched service: its name, the global flag
 * and three instance lists (current, added and deleted). The constructor stores what it is given
 * and the getters hand the same objects back, so nothing here computes or checks the lists.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * Published by a watch task when instances of the watched service were added or deleted since its
 * last response; the current list lacks the local instance when that instance is excluded.
 */
public class ConsulServiceRefreshEvent extends ApplicationEvent {

	private static final long serialVersionUID = -5338279183420529335L;

	private String serviceName;

	private boolean global;

	private List<HealthService> currentServices;

	private List<HealthService> addServices;

	private List<HealthService> deleteServices;

	/**
	 * Keeps the list references as passed, without copying, so a later change to a list by its
	 * owner shows through the event.
	 */
	public ConsulServiceRefreshEvent(Object source, String serviceName, boolean global, List<HealthService> currentServices,
									 List<HealthService> addServices, List<HealthService> deleteServices) {
		super(source);
		this.serviceName = serviceName;
		this.global = global;
		this.currentServices = currentServices;
		this.addServices = addServices;
		this.deleteServices = deleteServices;
	}

	public String getServiceName() {
		return serviceName;
	}

	public boolean isGlobal() {
		return global;
	}

	public List<HealthService> getCurrentServices() {
		return currentServices;
	}

	public List<HealthService> getAddServices() {
		return addServices;
	}

	public List<HealthService> getDeleteServices() {
		return deleteServices;
	}

	@Override
	public String toString() {
		// Ends with ApplicationEvent's own text, which names the event class and its source.
		return "ConsulServiceRefreshEvent{" +
				"serviceName='" + serviceName + '\'' +
				", global=" + global +
				", currentServices=" + currentServices +
				", addServices=" + addServices +
				", deleteServices=" + deleteServices +
				"} " + super.toString();
	}
}
