/*
 * Looks up an Android system property by calling SystemProperties.get through reflection, and
 * turns every failure into an empty result.
 */
package app.autostart;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, which apps reach by reflection).
 */
public abstract class SystemPropertyReader {

    /**
     * Returns the property's value, or "" when it is unset or cannot be read.
     */
    public static String get(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class, String.class);
            // The method is static, so the receiver is null. The second argument is the default
            // returned for an unset key.
            return (String) get.invoke(null, key, "");
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }
}
