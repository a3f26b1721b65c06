package org.springframework.cloud.info.exceptions;

/**
 * Thrown when a Spring Cloud Milestone cannot be found in Spring Cloud Release
 */
public class SpringCloudMilestoneNotFoundException extends Exception {

	/**
	 * A null milestoneId shows up as the text "null" in the message.
	 */
	public SpringCloudMilestoneNotFoundException(String milestoneId) {
		super("Spring Cloud milestone " + milestoneId + " was not found in Spring Cloud Release");
	}
}
