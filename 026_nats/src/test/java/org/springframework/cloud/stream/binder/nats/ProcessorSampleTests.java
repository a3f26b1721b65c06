package org.springframework.cloud.stream.binder.nats;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import io.nats.client.Connection;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.Subscription;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ProcessorSampleTests
{
    @Test
    void passesMessageThrough() throws Exception {
        try (Connection nc = Nats.connect("nats://127.0.0.1:4222")) {
            Subscription out = nc.subscribe("dataOut");
            // The flush waits for the server to confirm the subscription, so the reply cannot be
            // published before the subscription is registered and lost.
            nc.flush(Duration.ofSeconds(5));

            nc.publish("dataIn", "hello".getBytes(StandardCharsets.UTF_8));

            Message received = out.nextMessage(Duration.ofSeconds(10));
            assertThat(received).isNotNull();
            assertThat(new String(received.getData(), StandardCharsets.UTF_8)).isEqualTo("hello");
        }
    }
}
