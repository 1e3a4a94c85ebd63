package com.calvatro.mq.consumer;

import com.calvatro.mq.common.inner.message.MqMessage;

public interface MessageListener {

    /**
     * Throw BackoutMessageException or NeedResendException to have the message consumed again later.
     */
    void onMessage(MqMessage message);
}
