package com.calvatro.mq.consumer;

/**
 * Thrown by a listener to have the message consumed again later.
 */
public class NeedResendException extends RuntimeException {

    public NeedResendException(String message) {
        super(message);
    }
}
