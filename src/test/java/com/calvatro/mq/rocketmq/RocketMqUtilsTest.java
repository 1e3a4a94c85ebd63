/*
 * Checks RocketMqUtils without a broker: a bean turned into a message body reads back as the bean
 * and, through RocketMqConsumerImpl, as an MqMessage with its properties and type; and the
 * name-server address comes from the system property first, the test's omq.properties next, and is
 * refused when blank.
 */
package com.calvatro.mq.rocketmq;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.Collections;

import org.apache.rocketmq.common.message.MessageExt;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RocketMqUtilsTest {

    /**
     * Public fields, which Jackson reads and writes without accessors.
     */
    public static class Order {
        public String id;
        public int amount;
    }

    @Test
    public void bodyBindsBackToTheBeanWithPropertiesAndType() throws Exception {
        Order order = new Order();
        order.id = "o-1";
        order.amount = 3;
        MessageExt msg = new MessageExt();
        // The body is set on a MessageExt made here, as a consumer would receive it.
        msg.setBody(RocketMqUtils.getMessageBody(order, Collections.singletonMap("k", "v"), "created", ProtocolType.JSON, new ProducerConfig()));

        Order back = (Order) RocketMqUtils.getMessageContent(msg, Order.class);
        assertEquals("o-1", back.id);
        assertEquals(3, back.amount);
        MqMessage mqMessage = RocketMqConsumerImpl.getMqMessage(msg);
        assertEquals("v", mqMessage.getProperties().get("k"));
        assertEquals("created", mqMessage.getMessageType());
    }

    @Test
    public void nameServerAddressComesFromASystemPropertyElseOmqPropertiesAndIsNotBlank() {
        // Cleared so the omq.properties value shows; the old value is put back in finally.
        String set = System.clearProperty("omq.rocketmq.nameServerAddress");
        try {
            assertEquals("from-omq-properties:9876", RocketMqUtils.getNameServerAddress());
            System.setProperty("omq.rocketmq.nameServerAddress", "127.0.0.1:1");
            assertEquals("127.0.0.1:1", RocketMqUtils.getNameServerAddress());
            // A blank value is non-null, so it wins over the file and is then rejected.
            System.setProperty("omq.rocketmq.nameServerAddress", " ");
            RocketMqUtils.getNameServerAddress();
            fail();
        } catch (IllegalArgumentException expected) {
        } finally {
            if (set == null) {
                System.clearProperty("omq.rocketmq.nameServerAddress");
            } else {
                System.setProperty("omq.rocketmq.nameServerAddress", set);
            }
        }
    }
}
