/*
 * Reads MessageService's generated descriptor and checks its shape. GrpcSpringMessage has a bytes
 * payload and a map of headers. MessagingService declares four methods in a fixed order, and
 * biStream streams in both directions and takes the message type as input.
 */
package org.springframework.cloud.function.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Descriptors;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class MessageServiceTest {

    @Test
    void describesMessageAndService() {
        Descriptors.FileDescriptor file = MessageService.getDescriptor();

        Descriptors.Descriptor message = file.findMessageTypeByName("GrpcSpringMessage");
        // The payload is raw bytes, whatever its encoding.
        assertEquals(Descriptors.FieldDescriptor.Type.BYTES, message.findFieldByName("payload").getType());
        // isMapField is true only for a map field, so this checks that headers is a map and not a
        // plain repeated field.
        assertTrue(message.findFieldByName("headers").isMapField());

        Descriptors.ServiceDescriptor service = file.findServiceByName("MessagingService");
        // Compares the declaration order, not just the set of names.
        assertEquals(Arrays.asList("biStream", "clientStream", "serverStream", "requestReply"),
                service.getMethods().stream().map(Descriptors.MethodDescriptor::getName).collect(Collectors.toList()));
        Descriptors.MethodDescriptor biStream = service.findMethodByName("biStream");
        assertTrue(biStream.isClientStreaming() && biStream.isServerStreaming());
        // The input type is the same descriptor instance as the message above.
        assertEquals(message, biStream.getInputType());
    }
}
