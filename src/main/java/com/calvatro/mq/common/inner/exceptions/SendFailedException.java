/*
 * Checked failure of a send, wrapping the underlying cause.
 */
package com.calvatro.mq.common.inner.exceptions;

public class SendFailedException extends Exception {

    public SendFailedException(Throwable cause) {
        super(cause);
    }
}
