/*
 * Carries the first instance list fetched for one service, keyed by name and the global flag, from
 * the watch task to the listener, which passes it to each registered callback's setCurrentServices
 * without calling callback. The list is passed in as is, not copied.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class ConsulServiceInitEvent extends ApplicationEvent{

	private static final long serialVersionUID = 2443898270133956245L;

	private String serviceName;

	/**
	 * True means the list came from the GLOBAL namespace query, false from DEF.
	 */
	private boolean global;

	private List<HealthService> currentServices;

	public ConsulServiceInitEvent(Object source, String serviceName, boolean global, List<HealthService> currentServices) {
		super(source);
		this.serviceName = serviceName;
		this.global = global;
		this.currentServices = currentServices;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	public List<HealthService> getCurrentServices() {
		return currentServices;
	}

	public void setCurrentServices(List<HealthService> currentServices) {
		this.currentServices = currentServices;
	}

	@Override
	public String toString() {
		return "ConsulServiceInitEvent{" +
				"serviceName='" + serviceName + '\'' +
				", global=" + global +
				", currentServices=" + currentServices +
				"} " + super.toString();
	}
}
