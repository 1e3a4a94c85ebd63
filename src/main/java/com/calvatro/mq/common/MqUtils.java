/*
 * Builds the envelope a producer sends: the content goes through the shared non-empty JsonBinder
 * and is stored as UTF-8 bytes, with the properties, type and protocol set as given.
 */
package com.calvatro.mq.common;

import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.producer.ProducerConfig;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MqUtils {

    /**
     * Wraps the content, encoded as UTF-8 JSON, with its properties and type.
     */
    public static MqMessage generateMqMessage(Object content, Map<String, String> properties, String messageType,
                                              ProtocolType protocolType, ProducerConfig producerConfig) throws UnsupportedEncodingException {
        MqMessage mqMessage = new MqMessage();
        // A JSON failure arrives as IllegalArgumentException from the binder; the declared checked
        // exception can only come from the charset name.
        mqMessage.setContent(JsonBinder.getNonEmptyBinder().toJson(content).getBytes("UTF-8"));
        mqMessage.setProperties(properties);
        mqMessage.setMessageType(messageType);
        mqMessage.setProtocolType(protocolType);
        return mqMessage;
    }
}
