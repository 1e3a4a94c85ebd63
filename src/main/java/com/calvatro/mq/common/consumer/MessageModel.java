/*
 * Whether consumers of one group split messages or each get all.
 */
package com.calvatro.mq.common.consumer;

public enum MessageModel {
    /** 集群消费：同组的消费者分摊消息 */
    CLUSTERING,
    /** 广播消费：同组的每个消费者都收到每条消息 */
    BROADCASTING
}
