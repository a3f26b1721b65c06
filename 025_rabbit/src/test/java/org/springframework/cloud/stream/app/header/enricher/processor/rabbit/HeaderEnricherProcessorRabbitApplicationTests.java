/*
 * Sends a JSON string to the processor's input exchange on a running RabbitMQ. It reads the result
 * from a temporary queue bound to the output exchange. It checks that the body is unchanged and
 * that headers were added: source, and payload-length equal to the character count of the JSON.
 */
package org.springframework.cloud.stream.app.header.enricher.processor.rabbit;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class HeaderEnricherProcessorRabbitApplicationTests {

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Test
    void addsConfiguredHeaders() {
        // A broker-named queue that exists only for this test.
        Queue out = amqpAdmin.declareQueue();
        // The routing key "#" matches every key, so each message sent to the output exchange is
        // copied here.
        amqpAdmin.declareBinding(BindingBuilder.bind(out).to(new TopicExchange("header-enricher-out")).with("#"));

        String json = "{\"order\":17,\"items\":[\"a\",\"b\"]}";
        // Empty routing key; the input exchange's type decides whether the processor receives the
        // message.
        rabbitTemplate.convertAndSend("header-enricher-in", "", json);

        // Waits up to 10 seconds, then returns null, which the next assert reports.
        Message received = rabbitTemplate.receive(out.getName(), 10000);
        assertThat(received).isNotNull();
        assertThat(new String(received.getBody())).isEqualTo(json);
        assertThat(received.getMessageProperties().<Object>getHeader("source")).isEqualTo("header-enricher");
        // The length header is numeric; for this ASCII JSON the character count equals the byte
        // count.
        assertThat(received.getMessageProperties().<Object>getHeader("payload-length")).isEqualTo(json.length());
    }
}
