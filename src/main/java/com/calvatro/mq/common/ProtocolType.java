package com.calvatro.mq.common;

/**
 * How the content of a message is encoded.
 */
public enum ProtocolType {
    JSON
}
