package com.calvatro.mq.consumer;

/**
 * Thrown by a listener to have the message consumed again later.
 */
public class BackoutMessageException extends RuntimeException {

    public BackoutMessageException(String message) {
        super(message);
    }
}
