/*
 * Sends messages to one RocketMQ topic taken from the destination. The constructor builds,
 * configures and starts the client, so the object can send as soon as it exists. The two shorter
 * sendMessage overloads fill in defaults and delegate to the full one. That method serialises the
 * payload through RocketMqUtils.getMessageBody, uses messageType as the tag, adds keys when
 * present, and sends synchronously or asynchronously according to the configured mode.
 */
package com.calvatro.mq.rocketmq;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.exceptions.SendFailedException;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.producer.AbstractProducerImpl;
import com.calvatro.mq.producer.ProducerConfig;
import com.calvatro.mq.producer.SendMode;
import com.calvatro.mq.rocketmq.openapi.CloudResourceHelper;

import java.util.Map;
import java.util.UUID;

import org.apache.rocketmq.client.AccessChannel;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class RocketMqProducerImpl extends AbstractProducerImpl {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private DefaultMQProducer producer;
    private String topic;

    public RocketMqProducerImpl(Destination destination, ProducerConfig producerConfig) {
        super(destination, producerConfig);

        // The consumer resolves its topic through the same call, so both sides name the same
        // topic.
        this.topic = RocketMqUtils.handleTopic(destination.getAssembleName());
        if (RocketMqUtils.isCloud()) {
            // The third and fourth arguments turn message tracing on and write trace data to this
            // same topic.
            producer = new DefaultMQProducer(topic, RocketMqUtils.getAclRPCHook(), true, topic);//云上用topic作为groupName
            producer.setAccessChannel(AccessChannel.CLOUD);
        } else {
            // Outside cloud mode the topic name also serves as the producer group.
            producer = new DefaultMQProducer(this.topic);
        }

        // A random instance name keeps this producer's client separate from others in the same
        // JVM.
        producer.setInstanceName(UUID.randomUUID().toString());
        producer.setNamesrvAddr(RocketMqUtils.getNameServerAddress());

        CloudResourceHelper.initTopic(this.topic);

        try {
            // If start fails, the constructor throws an unchecked RuntimeException.
            producer.start();
        } catch (MQClientException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * No properties and no message type are passed, so the message carries no tag.
     */
    @Override
    public String sendMessage(Object content, ProtocolType protocolType, String keys) throws SendFailedException {
        return this.sendMessage(content, null, null, protocolType, true, keys);
    }

    @Override
    public String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck) throws SendFailedException {
        return this.sendMessage(content, properties, messageType, protocolType, isProducerAck, null);
    }

    @Override
    public String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck, String keys) throws SendFailedException {
        try {
            byte[] bytes = RocketMqUtils.getMessageBody(content, properties, messageType, protocolType, producerConfig);
            Message msg = new Message();
            msg.setTopic(topic);

            // Consumers join tags with "||" in their subscribe expression, so a tag such as "a||b"
            // would be read as two tags. The exception is caught below and reaches the caller as
            // SendFailedException.
            if(messageType!=null&&messageType.contains(RocketMqUtils.TAG_DELIMITER)){
                throw new IllegalArgumentException("messageType里不能包含分隔符："+RocketMqUtils.TAG_DELIMITER);
            }

            msg.setTags(messageType);
            // Keys are set only when they contain non-whitespace text.
            if (StringUtils.hasText(keys)) {
                msg.setKeys(keys);
            }
            msg.setBody(bytes);

            SendResult result = null;
            // In async mode the result stays null, so null is returned. Failures arrive only in
            // onException, outside this try, and are logged there, not thrown as SendFailedException.
            if (producerConfig.getMode() == SendMode.ASYNC_MODE) {//是否异步
                producer.send(msg, new SendCallback() {
                    @Override
                    public void onSuccess(SendResult sendResult) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Async sending RocketMQ message succeed:" + sendResult);
                        }
                    }

                    /**
                     * onException()来处理异步调用产生异常之后的回调函数。
                     */
                    @Override
                    public void onException(Throwable e) {
                        // This runs on the client's callback thread after the caller got null,
                        // so the failure is logged here.
                        logger.error("Async sending RocketMQ message failed", e);
                    }
                });

            } else {
                // Blocks until the broker answers, and its message id is returned.
                result = producer.send(msg);
            }

            return result == null ? null : result.getMsgId();
        } catch (Exception e) {
            // Wraps every failure in the try, whether from serialisation, the delimiter check or a
            // synchronous send.
            throw new SendFailedException(e);
        }


    }


    @Override
    public void close() {
        producer.shutdown();
    }
}
