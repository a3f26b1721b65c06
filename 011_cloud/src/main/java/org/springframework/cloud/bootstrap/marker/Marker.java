/*
 * Empty public class with no fields, methods or behavior.
 */
package org.springframework.cloud.bootstrap.marker;

public class Marker {

}
