/*
 * Runs a real Kafka broker (with its ZooKeeper) from spring-kafka-test on this machine, with the
 * events processor's input and output topics, until the process is stopped. Data lives only while
 * it runs. Args: [port] (default 9092).
 */
package stubs.nsx;

import java.util.concurrent.CountDownLatch;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaBrokerLauncher {

    static final String[] TOPICS = {"file-seen-event", "file-event", "filehash-from-clients", "asds-verdict-update"};

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, TOPICS).kafkaPorts(port);
        broker.afterPropertiesSet();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            broker.destroy();
            stopped.countDown();
        }));
        System.out.println("Kafka broker ready on " + broker.getBrokersAsString() + " with topics "
                + String.join(", ", TOPICS) + " (Ctrl-C stops it)");
        stopped.await();
    }
}
