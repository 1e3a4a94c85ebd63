package com.calvatro.mq.common.consumer;

import java.util.Set;

/**
 * Which message types (tags) a consumer receives: all of them, or those in the set.
 */
public class MessageFilter {
    public enum FilterType {
        AllMatch, InSet
    }

    private FilterType type;
    private Set<String> param;

    public MessageFilter(FilterType type, Set<String> param) {
        this.type = type;
        this.param = param;
    }

    public FilterType getType() {
        return type;
    }

    public Set<String> getParam() {
        return param;
    }
}
