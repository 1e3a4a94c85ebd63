/*
 * Carries a message between producer and listener; the content stays as bytes until
 * transferContentToBean reads it back through the shared JSON binder.
 */
package com.calvatro.mq.common.inner.message;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.protocol.json.JsonBinder;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * The envelope of a message: the content (the object's JSON in UTF-8), its properties, its type
 * and the encoding of the content.
 */
public class MqMessage {
    private byte[] content;
    private Map<String, String> properties;
    private String messageType;
    private ProtocolType protocolType;

    /**
     * Decodes the bytes as UTF-8 and binds them with the non-empty binder, which skips fields the
     * class lacks; an unset content throws NullPointerException in the String constructor, and bad
     * JSON comes out as IllegalArgumentException.
     */
    public <T> T transferContentToBean(Class<T> clazz) throws UnsupportedEncodingException {
        return JsonBinder.getNonEmptyBinder().fromJson(new String(content, "UTF-8"), clazz);
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * Keeps the given array itself, without a copy.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }
}
