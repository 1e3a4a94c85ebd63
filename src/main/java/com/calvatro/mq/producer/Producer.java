package com.calvatro.mq.producer;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.exceptions.SendFailedException;

import java.util.Map;

/**
 * Sends messages to one destination. Each send returns the message id, or null when sent
 * asynchronously.
 */
public interface Producer {

    String sendMessage(Object content, ProtocolType protocolType, String keys) throws SendFailedException;

    String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck) throws SendFailedException;

    String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck, String keys) throws SendFailedException;

    void close();
}
