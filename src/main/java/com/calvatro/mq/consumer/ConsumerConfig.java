/*
 * Settings for building a consumer; a fresh one means clustering consumption with every message
 * type accepted.
 */
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.consumer.MessageModel;

public class ConsumerConfig {
    private MessageModel messageModel = MessageModel.CLUSTERING;
    /**
     * AllMatch comes with a null set; an InSet filter passes its types in the set instead.
     */
    private MessageFilter messageFilter = new MessageFilter(MessageFilter.FilterType.AllMatch, null);

    public MessageModel getMessageModel() {
        return messageModel;
    }

    public void setMessageModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public MessageFilter getMessageFilter() {
        return messageFilter;
    }

    public void setMessageFilter(MessageFilter messageFilter) {
        this.messageFilter = messageFilter;
    }
}
