/*
 * Receiving client; the shown callers set a listener before start, later restart or close.
 */
package com.calvatro.mq.consumer;

import java.net.InetSocketAddress;

public interface Consumer {

    void start();

    void setListener(MessageListener messageListener);

    void close();

    String getRemoteAddress();

    InetSocketAddress getConsumerAddress();

    void restart();
}
