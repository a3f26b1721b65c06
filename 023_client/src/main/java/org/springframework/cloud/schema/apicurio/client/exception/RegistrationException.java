/*
 * Checked exception carrying only a message, with no wrapped cause.
 */
package org.springframework.cloud.schema.apicurio.client.exception;

public class RegistrationException extends Exception {

    public RegistrationException(String msg) {
        super(msg);
    }
}
