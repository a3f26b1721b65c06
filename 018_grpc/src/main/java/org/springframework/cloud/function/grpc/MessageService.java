package org.springframework.cloud.function.grpc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class MessageService {

	private MessageService() {
	}

	public static void registerAllExtensions(ExtensionRegistryLite registry) {
	}

	public static void registerAllExtensions(ExtensionRegistry registry) {
		registerAllExtensions((ExtensionRegistryLite) registry);
	}

	static final Descriptors.Descriptor internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_descriptor;

	static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_fieldAccessorTable;

	static final Descriptors.Descriptor internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_HeadersEntry_descriptor;

	static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_HeadersEntry_fieldAccessorTable;

	public static Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
	}

	private static Descriptors.FileDescriptor descriptor;


	static {
		// Serialized file descriptor of MessageService.proto
		String[] descriptorData = { "\n\u0014MessageService.proto\u0012'org.springframework.cloud.function.grpc\"\u00ae\u0001\n\u0011GrpcSpringMessage\u0012\u000f\n\u0007payload\u0018\u0001 \u0001(\f\u0012X\n\u0007headers\u0018\u0002 \u0003(\u000b2G.org.springframework.cloud.function.grpc.GrpcSpringMessage.HeadersEntry\u001a.\n\fHeadersEntry\u0012\u000b\n\u0003key\u0018\u0001 \u0001(\t\u0012\r\n\u0005value\u0018\u0002 \u0001(\t:\u00028\u00012\u00ba\u0004\n\u0010MessagingService\u0012\u0086\u0001\n\bbiStream\u0012:.org.springframework.cloud.function.grpc.GrpcSpringMessage\u001a:.org.springframework.cloud.function.grpc.GrpcSpringMessage(\u00010\u0001\u0012\u0088\u0001\n\fclientStream\u0012:.org.springframework.cloud.function.grpc.GrpcSpringMessage\u001a:.org.springframework.cloud.function.grpc.GrpcSpringMessage(\u0001\u0012\u0088\u0001\n\fserverStream\u0012:.org.springframework.cloud.function.grpc.GrpcSpringMessage\u001a:.org.springframework.cloud.function.grpc.GrpcSpringMessage0\u0001\u0012\u0086\u0001\n\frequestReply\u0012:.org.springframework.cloud.function.grpc.GrpcSpringMessage\u001a:.org.springframework.cloud.function.grpc.GrpcSpringMessageB\u0002P\u0001b\u0006proto3" };
		descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {

		});
		internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_descriptor = getDescriptor().getMessageTypes().get(0);
		internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
				internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_descriptor, new String[] { "Payload", "Headers", });
		internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_HeadersEntry_descriptor = internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_descriptor.getNestedTypes().get(0);
		internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_HeadersEntry_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
				internal_static_org_springframework_cloud_function_grpc_GrpcSpringMessage_HeadersEntry_descriptor, new String[] { "Key", "Value", });
	}
}
