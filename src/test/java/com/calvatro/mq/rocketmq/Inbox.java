package com.calvatro.mq.rocketmq;

import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.consumer.MessageListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * A listener that keeps what it gets, for a test to wait on.
 */
public class Inbox implements MessageListener {
    private final BlockingQueue<MqMessage> messages = new LinkedBlockingQueue<>();

    @Override
    public void onMessage(MqMessage message) {
        messages.add(message);
    }

    /** The next message, or null after the given seconds. */
    public MqMessage poll(int seconds) throws InterruptedException {
        return messages.poll(seconds, TimeUnit.SECONDS);
    }

    /** The content of the next message; fails when none comes within 20 seconds. */
    public String next() throws Exception {
        MqMessage message = poll(20);
        assertNotNull("no message within 20s", message);
        return message.transferContentToBean(String.class);
    }
}
