/*
 * Prints the file name and package from MessageService's descriptor, each message with its fields
 * as name:type pairs, and each service method with its client and server streaming flags.
 */
package org.springframework.cloud.function.grpc;

import com.google.protobuf.Descriptors;

/** Example: prints the message and service that MessageService describes. */
public class MessageServiceExample {

    public static void main(String[] args) {
        // The descriptor comes from the generated class, so no server or channel is needed.
        Descriptors.FileDescriptor file = MessageService.getDescriptor();
        System.out.println(file.getName() + " (package " + file.getPackage() + ")");
        for (Descriptors.Descriptor message : file.getMessageTypes()) {
            System.out.println("message " + message.getName() + " " + message.getFields().stream()
                    .map(f -> f.getName() + ":" + f.getType()).toList());
        }
        for (Descriptors.ServiceDescriptor service : file.getServices()) {
            // One line per method, prefixed with the service name.
            for (Descriptors.MethodDescriptor method : service.getMethods()) {
                System.out.println("service " + service.getName() + "." + method.getName() + " clientStreaming="
                        + method.isClientStreaming() + " serverStreaming=" + method.isServerStreaming());
            }
        }
    }
}
