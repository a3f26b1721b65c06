/*
 * Stand-in for the vendor's com.vmware.nsx.management.common.exceptions.ErrorId (not served by any
 * registry): an error code with its HTTP status and module.
 */
package com.vmware.nsx.management.common.exceptions;

import org.springframework.http.HttpStatus;

public interface ErrorId {

    int getId();

    HttpStatus getHttpCode();

    String getModuleName();
}
