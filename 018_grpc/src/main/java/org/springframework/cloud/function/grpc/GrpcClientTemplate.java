/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package org.springframework.cloud.function.grpc;

public class GrpcClientTemplate {

}
