/*
 * The classpath file is loaded once, when the class initializes, so later changes to it are not
 * seen; system properties are read on each call.
 */
package com.calvatro.mq.common.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the omq.* settings: a JVM system property first, then omq.properties on the classpath.
 */
public class OmqConfigUtil {
    private static final String CONFIG_FILE = "omq.properties";

    private static final Properties FILE_PROPERTIES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = OmqConfigUtil.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Thrown during class initialization, so this class becomes unusable for the rest of
            // the JVM.
            throw new IllegalStateException("读取" + CONFIG_FILE + "失败", e);
        }
        return properties;
    }

    public static String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        // Only a null system property falls through; an empty or blank one wins over the file.
        return value != null ? value : FILE_PROPERTIES.getProperty(key, defaultValue);
    }
}
