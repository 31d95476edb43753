// Replacement for an emulator-detection library that no registry serves: a device is taken for an
// emulator when the kernel says it runs under QEMU or the product properties name an emulator.
package com.snail.antifake.jni;

import android.content.Context;

public class EmulatorDetectUtil {
    public static boolean isEmulator(Context context) {
        if ("1".equals(PropertiesGet.read("ro.kernel.qemu"))) {
            return true;
        }
        String product = (PropertiesGet.read("ro.product.model") + " " + PropertiesGet.read("ro.product.name") + " "
                + PropertiesGet.read("ro.hardware")).toLowerCase();
        return product.contains("sdk") || product.contains("emulator") || product.contains("goldfish")
                || product.contains("ranchu") || product.contains("vbox");
    }
}
