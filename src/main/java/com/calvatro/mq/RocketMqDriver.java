/*
 * Implements the Driver factory for RocketMQ by building a RocketMqConsumerImpl or a
 * RocketMqProducerImpl from the given destination and config, holding no state between calls.
 */
package com.calvatro.mq;

import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;
import com.calvatro.mq.rocketmq.RocketMqConsumerImpl;
import com.calvatro.mq.rocketmq.RocketMqProducerImpl;

public class RocketMqDriver implements Driver {


    @Override
    public Consumer createConsumer(Destination dest, String consumerId, ConsumerConfig config) {
        // The consumer only stores its arguments here and connects nothing until start is called.
        return new RocketMqConsumerImpl(dest, consumerId, config);
    }

    @Override
    public Producer createProducer(Destination destination, ProducerConfig config) {
        return new RocketMqProducerImpl(destination, config);
    }

}
