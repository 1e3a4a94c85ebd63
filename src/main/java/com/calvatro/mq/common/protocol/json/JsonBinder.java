/*
 * One shared ObjectMapper, set up once in the private constructor, does all conversion; callers
 * reach it only through getNonEmptyBinder.
 */
package com.calvatro.mq.common.protocol.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Jackson binder between objects and JSON. A JSON failure is rethrown unchecked.
 */
public class JsonBinder {
    private static final JsonBinder NON_EMPTY_BINDER = new JsonBinder(JsonInclude.Include.NON_EMPTY);

    private ObjectMapper mapper;

    private JsonBinder(JsonInclude.Include include) {
        mapper = new ObjectMapper();
        mapper.setSerializationInclusion(include);
        // Without this, a field missing from the target class would fail the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Leaves null and empty values out, and ignores unknown fields when reading.
     */
    public static JsonBinder getNonEmptyBinder() {
        return NON_EMPTY_BINDER;
    }

    public String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("JSON序列化失败: " + object, e);
        }
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("JSON解析失败: " + json, e);
        }
    }
}
