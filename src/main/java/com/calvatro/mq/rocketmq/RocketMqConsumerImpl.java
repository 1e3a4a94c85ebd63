/*
 * Adapts a RocketMQ push consumer to the Consumer interface. The constructor only records the
 * destination, consumer id and config. start derives the group name from the destination and
 * filter tags, builds and subscribes the client, registers a concurrent listener, prepares the
 * topic and group through CloudResourceHelper, and then starts the client. Each delivered body is
 * parsed from UTF-8 JSON into an MqMessage and handed to whatever MessageListener the field holds
 * at that moment. restart runs close and then start, which builds a fresh client.
 */
package com.calvatro.mq.rocketmq;

import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.consumer.MessageModel;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.MessageListener;
import com.calvatro.mq.consumer.NeedResendException;
import com.calvatro.mq.rocketmq.openapi.CloudResourceHelper;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.client.AccessChannel;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMqConsumerImpl implements Consumer {

    /**
     * Tag expression for every tag; a filter made of only this keeps the plain group name.
     */
    public static final String ALL_MATCH_EXPRESSION = "*";

    /**
     * Created in start, so close, restart and getRemoteAddress need start to have run first.
     */
    private DefaultMQPushConsumer consumer;
    private Destination dest;
    private String consumerId;
    private ConsumerConfig config;

    /**
     * Read on the delivery thread for each message, so setListener may come before or after start;
     * while it is null, messages are acknowledged without being handled.
     */
    private MessageListener messageListener;


    private static final Logger LOG = LoggerFactory.getLogger(RocketMqConsumerImpl.class);

    public RocketMqConsumerImpl(Destination dest, String consumerId, ConsumerConfig config) {
        this.dest = dest;
        this.consumerId = consumerId;
        this.config = config;
    }


    /**
     * Joins the assembled destination name, the consumer id and the filter tags, sorted, with "--"
     * between them. For example, destination "orders", id "svc" and tags {"b","a"} give
     * "orders--svc--a--b", while an empty array or just "*" gives "orders--svc". The TreeSet makes
     * the name independent of set iteration order, so the same filter always maps to the same
     * group.
     */
    private String getRealConsumerId(Destination dest, String[] subExpression) {

        String delimiter = RocketMqUtils.NAME_DELIMITER;
        String result = dest.getAssembleName() + delimiter + consumerId;
        //非全匹配过滤时，把排序后的过滤条件拼进消费组名
        boolean isDefaultFilter = ArrayUtils.isEmpty(subExpression)
                || (subExpression.length == 1
                && subExpression[0].equals(ALL_MATCH_EXPRESSION));
        if (!isDefaultFilter) {
            TreeSet<String> treeSet = new TreeSet<>(Arrays.asList(subExpression));
            result += delimiter + StringUtils.join(treeSet, delimiter);
        }
        return result;
    }

    @Override
    public void start() {
        try {
            // The tags are part of the name, so consumers with different filters end up in
            // different groups; in cloud mode the name then gets the GID_ prefix and a format
            // check.
            String consumerGroup = getRealConsumerId(dest, getSubscribeExpressionArr(config));
            consumerGroup= RocketMqUtils.handleConsumerGroup(consumerGroup);//云上特殊处理
            String topic=RocketMqUtils.handleTopic(dest.getAssembleName());

            // Cloud mode signs requests with the AK/SK hook and spreads queues evenly across group
            // members.
            if (RocketMqUtils.isCloud()) {
                consumer = new DefaultMQPushConsumer(consumerGroup,
                        RocketMqUtils.getAclRPCHook(), new AllocateMessageQueueAveragely());
                consumer.setAccessChannel(AccessChannel.CLOUD);
            } else {
                consumer = new DefaultMQPushConsumer(consumerGroup);
            }
            // A random instance name gives each consumer object its own client id, so several
            // consumers in one JVM do not share one underlying client.
            consumer.setInstanceName(UUID.randomUUID().toString());
            consumer.setNamesrvAddr(RocketMqUtils.getNameServerAddress());
            // Only BROADCASTING is mapped; any other model leaves the client's default clustering
            // mode.
            if (MessageModel.BROADCASTING.equals(config.getMessageModel())) {
                consumer.setMessageModel(org.apache.rocketmq.common.protocol.heartbeat.MessageModel.BROADCASTING);
            }

            // Tags are joined with "||", so {"a","b"} becomes "a||b" in set order, and AllMatch
            // gives "*".
            String subExpression = getSubscribeExpression(config);
            try {
                consumer.subscribe(topic, subExpression);
            } catch (MQClientException e) {
                throw new RuntimeException(e);
            }

            consumer.registerMessageListener(new MessageListenerConcurrently() {


                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                                                                ConsumeConcurrentlyContext context) {
                    if (msgs != null) {
                        for (MessageExt msg : msgs) {
                            try {
                                if(LOG.isDebugEnabled()) {
                                    LOG.debug("receive message:" + msg);
                                }
                                MqMessage mqMessage = getMqMessage(msg);
                                if (messageListener != null) {
                                    messageListener.onMessage(mqMessage);
                                    if(LOG.isDebugEnabled()) {
                                        LOG.debug("processed message:" + msg);
                                    }
                                }
                            } catch (BackoutMessageException e) {
                                // The status applies to the whole msgs list, so messages earlier
                                // in the list that were already handled are also redelivered.
                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            } catch (NeedResendException e) {
                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            } catch (Exception e) {
                                // Any other failure, including a JSON parse error, is thrown out
                                // of the listener, and later messages in the list are not
                                // processed.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                    // Reached when every message was handled, when msgs is null, or when no
                    // listener was set.
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            });

            CloudResourceHelper.initTopic(topic);
            CloudResourceHelper.initConsumerGroup(consumerGroup);

            consumer.start();
        } catch (MQClientException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * AllMatch gives {"*"}, InSet gives the filter's parameters, and any other type throws; this
     * feeds both the group name and the subscribe expression.
     */
    private String[] getSubscribeExpressionArr(ConsumerConfig config) {
        Set<String> result = new HashSet<String>();

        MessageFilter messageFilter = config.getMessageFilter();
        MessageFilter.FilterType filterType = messageFilter.getType();

        switch (filterType) {
            case AllMatch:
                result.add(ALL_MATCH_EXPRESSION);
                break;
            case InSet:
                Set params = messageFilter.getParam();
                result.addAll(params);
                break;
            default:
                throw new RuntimeException("不支持的消息过滤类型:" + filterType);
        }

        return result.toArray(new String[0]);
    }
    private String getSubscribeExpression(ConsumerConfig config) {
        String[] arr = getSubscribeExpressionArr(config);
        return StringUtils.join(arr, RocketMqUtils.TAG_DELIMITER);
    }

    @Override
    public void setListener(final MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * Reverses RocketMqUtils.getMessageBody by decoding the body as UTF-8 and binding the JSON to
     * MqMessage.
     */
    public static MqMessage getMqMessage(MessageExt msg) throws UnsupportedEncodingException {
        JsonBinder jsonBinder = JsonBinder.getNonEmptyBinder();
        return jsonBinder.fromJson(new String(msg.getBody(), "UTF-8"), MqMessage.class);
    }

    @Override
    public void close() {
        consumer.shutdown();
    }

    /**
     * Combines the client IP, "@" and the random instance name set in start, so the value changes
     * after each restart.
     */
    @Override
    public String getRemoteAddress() {
        return consumer.getClientIP()+"@"+consumer.getInstanceName();
    }

    @Override
    public InetSocketAddress getConsumerAddress() {
        return null;
    }

    /**
     * The new client gets a new instance name and reads the config and cloud settings again.
     */
    @Override
    public void restart() {
        close();
        start();
    }

    public Destination getDest() {
        return dest;
    }
}
