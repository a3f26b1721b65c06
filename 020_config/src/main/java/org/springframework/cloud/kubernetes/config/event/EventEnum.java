/*
 * Kinds of configuration change, used as keys in a change summary.
 */
package org.springframework.cloud.kubernetes.config.event;

public enum EventEnum {
	ADD,DELETE, UPDATE;
}
