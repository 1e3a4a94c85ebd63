package com.calvatro.mq.common.message;

/**
 * Where messages go. Its assembled name is the topic of the driver.
 */
public class Destination {
    private String assembleName;

    public Destination(String assembleName) {
        this.assembleName = assembleName;
    }

    public String getAssembleName() {
        return assembleName;
    }
}
