/*
 * The broker address reaches the driver only through a system property set before any client
 * exists; main then starts a listening consumer, sends every argument in sync mode and waits on a
 * latch sized to the argument count, failing after 30 seconds.
 */
package com.calvatro.mq.example;

import com.calvatro.mq.Driver;
import com.calvatro.mq.RocketMqDriver;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;
import com.calvatro.mq.rocketmq.LocalBroker;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends each argument as a message and prints what the consumer receives. The local broker
 * stands for the RocketMQ that a host would run; the rest is what a user of the driver writes.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Creates the example topic up front; try-with-resources shuts the broker down and deletes
        // its store even when main throws.
        try (LocalBroker broker = new LocalBroker("example")) {
            System.setProperty("omq.rocketmq.nameServerAddress", broker.getNameServerAddress());
            Driver driver = new RocketMqDriver();
            Destination dest = new Destination("example");
            // With no arguments the count starts at zero and the await returns true at once.
            CountDownLatch arrived = new CountDownLatch(args.length);

            Consumer consumer = driver.createConsumer(dest, "printer", new ConsumerConfig());
            consumer.setListener(message -> {
                try {
                    System.out.println("received: " + message.transferContentToBean(String.class));
                } catch (UnsupportedEncodingException e) {
                    // onMessage declares no checked exception, so the decoding error is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
                arrived.countDown();
            });
            consumer.start();

            Producer producer = driver.createProducer(dest, new ProducerConfig());
            for (String word : args) {
                System.out.println("sent: " + word + " as " + producer.sendMessage(word, ProtocolType.JSON, null));
            }
            boolean all = arrived.await(30, TimeUnit.SECONDS);
            // Clients close before the timeout check, so they are released even when messages are
            // missing.
            producer.close();
            consumer.close();
            if (!all) {
                throw new IllegalStateException("not every message arrived within 30s");
            }
        }
    }
}
