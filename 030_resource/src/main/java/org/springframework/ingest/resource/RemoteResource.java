/*
 * Declares one lookup contract that maps an input string to a Spring Resource.
 */
package org.springframework.ingest.resource;

import org.springframework.core.io.Resource;

public interface RemoteResource {

    Resource getResource(String input);
}
