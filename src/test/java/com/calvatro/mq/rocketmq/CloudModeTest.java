/*
 * Exercises cloud mode against a local broker: the name-server setting names a cloud-style host
 * carrying the local broker's port, isCloud and an access key pair are set, and the openApi server
 * records each open API request the driver makes and can throttle the next ones. The tests check
 * that topic and group creation go through that API and survive one throttled request, how
 * consumer group names are prefixed and checked, and that a missing key is refused.
 */
package com.calvatro.mq.rocketmq;

import com.calvatro.mq.Driver;
import com.calvatro.mq.RocketMqDriver;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ons.OnsOpenApiStandIn;
import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs in its own JVM (see pom.xml), where the cloud names of the settings resolve to this machine.
 */
public class CloudModeTest {
    private static LocalBroker broker;
    private static OnsOpenApiStandIn openApi;
    private final Driver driver = new RocketMqDriver();

    @BeforeClass
    public static void start() throws Exception {
        broker = new LocalBroker();
        String port = StringUtils.substringAfter(broker.getNameServerAddress(), ":");
        // The test expects inst1, the first label of this host name, as the instance id in every
        // open API request.
        System.setProperty("omq.rocketmq.nameServerAddress", "http://inst1.cn-test.mq-internal.aliyuncs.com:" + port);
        System.setProperty("omq.rocketmq.isCloud", "true");
        System.setProperty("omq.rocketmq.ak", "test-ak");
        System.setProperty("omq.rocketmq.sk", "test-sk");
        openApi = new OnsOpenApiStandIn(80, broker.getNameServerAddress());
    }

    @AfterClass
    public static void stop() {
        openApi.close();
        broker.close();
    }

    @Test
    public void topicAndGroupAreCreatedThroughTheOpenApiEvenWhenThrottledAndMessagesGoThrough() throws Exception {
        // One throttled topic-create request, so the expected list below holds it twice: the
        // throttled try and the retry.
        openApi.throttleNext(1);
        Producer producer = driver.createProducer(new Destination("orders"), new ProducerConfig());
        openApi.throttleNext(1);
        Inbox inbox = new Inbox();
        Consumer consumer = driver.createConsumer(new Destination("orders"), "billing", new ConsumerConfig());
        consumer.setListener(inbox);
        consumer.start();
        try {
            producer.sendMessage("paid", ProtocolType.JSON, null);
            assertEquals("paid", inbox.next());
        } finally {
            producer.close();
            consumer.close();
        }

        // Renders each request as action, instance, name and key; topic requests carry Topic,
        // group requests fall back to GroupId.
        List<String> calls = openApi.getRequests().stream()
                .map(r -> r.get("Action") + " " + r.get("InstanceId") + " " + r.getOrDefault("Topic", r.get("GroupId")) + " " + r.get("AccessKeyId"))
                .collect(Collectors.toList());
        // The group is GID_ plus topic, "--" and consumer id; topic requests come first, as the
        // producer is built before the consumer.
        assertEquals(Arrays.asList("OnsTopicCreate inst1 orders test-ak", "OnsTopicCreate inst1 orders test-ak",
                "OnsGroupCreate inst1 GID_orders--billing test-ak", "OnsGroupCreate inst1 GID_orders--billing test-ak"), calls);
    }

    @Test
    public void groupNamesGetThePrefixAndAreChecked() {
        assertEquals("GID_orders--billing", RocketMqUtils.handleConsumerGroup("orders--billing"));
        // 60 characters plus the four-character prefix gives 64, the longest name accepted.
        assertEquals(64, RocketMqUtils.handleConsumerGroup(StringUtils.repeat("g", 60)).length());
        // Rejected: a "|", a ".", and 61 characters, which the prefix takes to 65.
        for (String bad : new String[]{"orders--a|b", "orders.billing", StringUtils.repeat("g", 61)}) {
            try {
                RocketMqUtils.handleConsumerGroup(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void aMissingAkOrSkIsAnError() {
        for (String key : new String[]{"omq.rocketmq.ak", "omq.rocketmq.sk"}) {
            // clearProperty returns the old value so finally can put it back for the other tests.
            String value = System.clearProperty(key);
            try {
                driver.createProducer(new Destination("orders"), new ProducerConfig());
                fail(key);
            } catch (IllegalArgumentException expected) {
            } finally {
                System.setProperty(key, value);
            }
        }
    }
}
