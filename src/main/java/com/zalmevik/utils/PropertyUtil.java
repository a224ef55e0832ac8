/*
 * Reads and writes Android system properties through reflection on android.os.SystemProperties. It
 * also wraps a few read-only device properties as getters that default to an empty string.
 */
package com.zalmevik.utils;

import android.util.Log;

import java.lang.reflect.Method;

public class PropertyUtil {
    private static final String SYSTEM_PROPERTIES_CLASS = "android.os.SystemProperties";
    private static final String PRODUCT_MANUFACTURE="ro.product.manufacturer";
    private static final String PRODUCT_MODEL="ro.product.model";
    private static final String PRODUCT_SOC="ro.hardware";
    private static final String PRODUCT_OS_VERSION="ro.build.version.sdk";
    private static final String HISENSE_HOST_DOMAIN = "persist.his.domain";
    /**
     * 获取属性，如果key不存在, 则返回def
     */
    public static String getProperty(String key, String def) {
        String val = def;

        try {
            Class<?> systemPropClass = Class.forName(SYSTEM_PROPERTIES_CLASS);
            Method getMethod = systemPropClass.getMethod("get", String.class,
                    String.class);
            // The static get is invoked with the Class object as receiver, which reflection
            // ignores for static methods. Any failure, including a missing class or method, is
            // swallowed and def is returned.
            val = (String) getMethod.invoke(systemPropClass, key, def);
        } catch (Exception e) {
        }

        return val;
    }

    /**
     * 设置系统属性.
     */
    public static void setProperty(String key, String value) {

        try {
            Class<?> systemPropClass = Class.forName(SYSTEM_PROPERTIES_CLASS);
            Method setMethod = systemPropClass.getMethod("set", String.class,
                    String.class);
            // Any failure here is logged as a warning.
            setMethod.invoke(systemPropClass, key, value);
        } catch (Exception e) {
            Log.w("PropertyUtil", "setProperty failed for " + key, e);
        }
    }
    public static String getHostDomain() {
        // An unset or unreadable property yields "", so callers cannot tell the two cases apart.
        return PropertyUtil.getProperty(HISENSE_HOST_DOMAIN,"");
    }

    public static String getManufacture(){
        return getProperty(PRODUCT_MANUFACTURE,"");
    }
    public static String getModel(){
        return getProperty(PRODUCT_MODEL,"");
    }
    public static String getChipset(){
        return getProperty(PRODUCT_SOC,"");
    }
    /**
     * Returns the SDK level as text, such as "33", not as a parsed number.
     */
    public static String getOSVersion(){
        return getProperty(PRODUCT_OS_VERSION,"");
    }
}
