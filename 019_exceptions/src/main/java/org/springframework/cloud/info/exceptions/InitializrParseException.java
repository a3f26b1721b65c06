package org.springframework.cloud.info.exceptions;

/**
 * Thrown when it is not possible to parse the Spring Initializr metadata
 */
public class InitializrParseException extends Exception {

	/**
	 * Checked exception, so callers must catch or declare it. The message is passed through
	 * unchanged.
	 */
	public InitializrParseException(String msg) {
		super(msg);
	}
}
