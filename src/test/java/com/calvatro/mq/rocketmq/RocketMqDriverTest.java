/*
 * Runs the driver end to end against one LocalBroker shared by the whole class, its name-server
 * address put into the system property before any client is built. Tests get clients through
 * consumer and producer, which record each close in closers so closeClients releases them after
 * every test, passed or failed. Sends are checked two ways: broker.find reads back what the store
 * holds for a returned id, and Inbox listeners are polled with timeouts.
 */
package com.calvatro.mq.rocketmq;

import com.calvatro.mq.Driver;
import com.calvatro.mq.RocketMqDriver;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.consumer.MessageModel;
import com.calvatro.mq.common.inner.exceptions.SendFailedException;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.NeedResendException;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;
import com.calvatro.mq.producer.SendMode;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.rocketmq.common.message.MessageExt;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RocketMqDriverTest {
    private static LocalBroker broker;
    private final Driver driver = new RocketMqDriver();
    /**
     * Filled in creation order by consumer and producer; a client built directly, as in the
     * lifecycle test, is not in it and is closed by its test.
     */
    private final List<Runnable> closers = new ArrayList<>();

    @BeforeClass
    public static void startBroker() throws Exception {
        // Each topic a test uses is created up front, plus the retry topics of the two redeliver
        // groups, named topic, "--" and consumer id after RocketMQ's %RETRY% prefix.
        broker = new LocalBroker("sync", "async", "filter", "broadcast", "redeliver", "lifecycle",
                "%RETRY%redeliver--backout", "%RETRY%redeliver--resend");
        System.setProperty("omq.rocketmq.nameServerAddress", broker.getNameServerAddress());
    }

    @AfterClass
    public static void stopBroker() {
        broker.close();
    }

    @After
    public void closeClients() {
        closers.forEach(Runnable::run);
    }

    private Consumer consumer(String topic, String id, ConsumerConfig config, Inbox inbox) {
        Consumer consumer = driver.createConsumer(new Destination(topic), id, config);
        consumer.setListener(inbox);
        consumer.start();
        closers.add(consumer::close);
        return consumer;
    }

    private Producer producer(String topic, SendMode mode) {
        ProducerConfig config = new ProducerConfig();
        config.setMode(mode);
        Producer producer = driver.createProducer(new Destination(topic), config);
        closers.add(producer::close);
        return producer;
    }

    @Test
    public void syncSendReturnsTheBrokersIdAndTheListenerGetsTheMessage() throws Exception {
        Inbox inbox = new Inbox();
        consumer("sync", "c", new ConsumerConfig(), inbox);
        Producer producer = producer("sync", SendMode.SYNC_MODE);
        RocketMqUtilsTest.Order order = new RocketMqUtilsTest.Order();
        order.id = "o-7";

        // The sync send returns the broker's id, which finds the stored message: the messageType
        // became its tag and keys its keys.
        MessageExt stored = broker.find("sync", producer.sendMessage(order, Collections.singletonMap("k", "v"), "created", ProtocolType.JSON, true, "key-1"));
        assertEquals("created", stored.getTags());
        assertEquals("key-1", stored.getKeys());
        // The listener's copy carries the bean's JSON and the properties and type rebuilt from the
        // stored body.
        MqMessage received = inbox.poll(20);
        assertEquals("o-7", received.transferContentToBean(RocketMqUtilsTest.Order.class).id);
        assertEquals("v", received.getProperties().get("k"));
        assertEquals("created", received.getMessageType());

        // The five-argument overload sets a type without keys; the three-argument one sets keys
        // without a type.
        assertEquals("paid", broker.find("sync", producer.sendMessage("x", null, "paid", ProtocolType.JSON, true)).getTags());
        assertEquals("key-3", broker.find("sync", producer.sendMessage("y", ProtocolType.JSON, "key-3")).getKeys());
        try {
            // "||" separates tags in RocketMQ subscription expressions, and a type containing it
            // fails the send as SendFailedException.
            producer.sendMessage("z", null, "a||b", ProtocolType.JSON, true);
            fail();
        } catch (SendFailedException expected) {
        }
    }

    @Test
    public void asyncSendReturnsNullAndTheMessageArrives() throws Exception {
        Inbox inbox = new Inbox();
        consumer("async", "c", new ConsumerConfig(), inbox);
        Producer producer = producer("async", SendMode.ASYNC_MODE);
        // An async send returns null at once, so arrival is checked only through the listener.
        assertNull(producer.sendMessage("later", ProtocolType.JSON, null));
        assertEquals("later", inbox.next());

        // A failed async send is logged, as the caller has already got null.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(RocketMqProducerImpl.class)).addAppender(log);
        // 5 * 1024 * 1024 = 5,242,880 characters of "x", plus JSON quotes, is the message made too
        // large to send; the appender on the producer class's logger waits for its failure.
        char[] tooLarge = new char[5 * 1024 * 1024];
        Arrays.fill(tooLarge, 'x');
        assertNull(producer.sendMessage(new String(tooLarge), ProtocolType.JSON, null));
        // Waits up to 50 × 100 ms = 5 s for the logged error.
        for (int i = 0; i < 50 && log.list.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Level.ERROR, log.list.get(0).getLevel());
    }

    @Test
    public void inSetFilterGetsOnlyItsTypesAndAllMatchGetsAll() throws Exception {
        Inbox inSet = new Inbox();
        Inbox all = new Inbox();
        ConsumerConfig config = new ConsumerConfig();
        config.setMessageFilter(new MessageFilter(MessageFilter.FilterType.InSet, new HashSet<>(Arrays.asList("a", "b"))));
        consumer("filter", "c", config, inSet);
        // Both consumers use id "c"; the test expects the AllMatch one to get all three types and
        // the InSet one only a and b.
        consumer("filter", "c", new ConsumerConfig(), all);
        Producer producer = producer("filter", SendMode.SYNC_MODE);
        for (String type : Arrays.asList("a", "b", "c")) {
            // Each content equals its type, so the contents received show which types got through.
            producer.sendMessage(type, null, type, ProtocolType.JSON, true);
        }

        // Compared as sets, since the four queues of the topic do not fix arrival order.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(Arrays.asList(all.next(), all.next(), all.next())));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(Arrays.asList(inSet.next(), inSet.next())));
        // Two quiet seconds after a and b show that c was not delivered to the InSet consumer.
        assertNull(inSet.poll(2));
    }

    @Test
    public void broadcastingGivesEveryConsumerEachMessage() throws Exception {
        ConsumerConfig config = new ConsumerConfig();
        config.setMessageModel(MessageModel.BROADCASTING);
        Inbox first = new Inbox();
        Inbox second = new Inbox();
        consumer("broadcast", "c", config, first);
        consumer("broadcast", "c", config, second);
        Producer producer = producer("broadcast", SendMode.SYNC_MODE);
        // A new broadcasting consumer starts at the end of its queues: send until both take part.
        boolean firstReady = false;
        boolean secondReady = false;
        // Up to 60 rounds of a ping and a wait of up to one second per inbox.
        for (int i = 0; i < 60 && !(firstReady && secondReady); i++) {
            producer.sendMessage("ping", ProtocolType.JSON, null);
            firstReady = firstReady || first.poll(1) != null;
            secondReady = secondReady || second.poll(1) != null;
        }
        assertTrue(firstReady && secondReady);

        producer.sendMessage("news", ProtocolType.JSON, null);
        for (Inbox inbox : Arrays.asList(first, second)) {
            String content;
            // Pings still queued from warm-up are skipped before news is expected.
            do {
                content = inbox.next();
            } while ("ping".equals(content));
            assertEquals("news", content);
        }
    }

    @Test
    public void aListenerThatBacksOutOrAsksForResendGetsTheMessageAgain() throws Exception {
        // The two listener failures, each tried under its own consumer id and so its own group.
        RuntimeException[] failures = {new BackoutMessageException("later"), new NeedResendException("resend")};
        String[] ids = {"backout", "resend"};
        List<Inbox> inboxes = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            RuntimeException failure = failures[i];
            Inbox inbox = new Inbox() {
                // Volatile since the first delivery and the redelivery may run on different
                // consumer threads.
                private volatile boolean failed;

                @Override
                public void onMessage(MqMessage message) {
                    // Queued before throwing, so the failed delivery also shows up as an arrival.
                    super.onMessage(message);
                    // Only the first delivery fails; the redelivery is accepted.
                    if (!failed) {
                        failed = true;
                        throw failure;
                    }
                }
            };
            consumer("redeliver", ids[i], new ConsumerConfig(), inbox);
            inboxes.add(inbox);
        }
        producer("redeliver", SendMode.SYNC_MODE).sendMessage("again", ProtocolType.JSON, null);

        for (Inbox inbox : inboxes) {
            // Two arrivals per inbox: the failed delivery and its redelivery.
            assertEquals("again", inbox.next());
            assertEquals("again", inbox.next());
        }
    }

    @Test
    public void restartGoesOnConsumingAndCloseStops() throws Exception {
        Inbox inbox = new Inbox();
        Consumer consumer = driver.createConsumer(new Destination("lifecycle"), "c", new ConsumerConfig());
        consumer.setListener(inbox);
        consumer.start();
        // Expects host and port, "@", then a 36-character id of hex digits and dashes.
        assertTrue(consumer.getRemoteAddress().matches("[\\d.:a-f]+@[-0-9a-f]{36}"));
        Producer producer = producer("lifecycle", SendMode.SYNC_MODE);
        producer.sendMessage("one", ProtocolType.JSON, null);
        assertEquals("one", inbox.next());

        consumer.restart();
        producer.sendMessage("two", ProtocolType.JSON, null);
        String content;
        // A "one" redelivered around the restart may come again before "two".
        do {
            content = inbox.next();
        } while ("one".equals(content));
        assertEquals("two", content);

        // Closed by hand because this consumer, built directly, is not in closers.
        consumer.close();
        producer.sendMessage("three", ProtocolType.JSON, null);
        // A redelivered "one" or "two" may still come in; "three" must not.
        MqMessage late;
        // Drains until three seconds pass with nothing; anything that still arrives must not be
        // "three".
        while ((late = inbox.poll(3)) != null) {
            assertNotEquals("three", late.transferContentToBean(String.class));
        }
    }
}
