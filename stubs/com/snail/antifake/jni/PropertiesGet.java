// Replacement for an emulator-detection library that no registry serves: read(key) reads a system
// property (android.os.SystemProperties, through reflection as it is hidden), "" when unset.
package com.snail.antifake.jni;

public class PropertiesGet {
    public static String read(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
