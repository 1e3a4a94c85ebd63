/*
 * Sync sends return the message id; async sends return null.
 */
package com.calvatro.mq.producer;

public enum SendMode {
    SYNC_MODE, ASYNC_MODE
}
