/*
 * Receives instance changes for a watched service: the full current list and the instances added
 * and deleted; setCurrentServices does nothing unless overridden.
 */
package com.tencent.tsf.serviceregistry.watch;

import com.ecwid.consul.v1.health.model.HealthService;

import java.util.List;

public interface ConsulServiceChangeCallback {

    public void callback(List<HealthService> currentServices, List<HealthService> addServices, List<HealthService> deleteServices);

    public default void setCurrentServices(List<HealthService> currentServices){

    }

}
