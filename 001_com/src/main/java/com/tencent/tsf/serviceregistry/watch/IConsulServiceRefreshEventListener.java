/*
 * Declares the handlers for application ready, refresh and init events that the listener's watch
 * cycle depends on.
 */
package com.tencent.tsf.serviceregistry.watch;

import org.springframework.boot.context.event.ApplicationReadyEvent;

public interface IConsulServiceRefreshEventListener {

	void handle(ApplicationReadyEvent ready);

	void handle(ConsulServiceRefreshEvent event);

	void handle(ConsulServiceInitEvent event);

}
