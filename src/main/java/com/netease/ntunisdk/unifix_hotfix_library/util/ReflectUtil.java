package com.netease.ntunisdk.unifix_hotfix_library.util;

/**
 * Reads and writes a field of a class named by string; obj is null for a static field.
 */
public class ReflectUtil {

    public static Object getFieldValue(String className, Object obj, String fieldName) throws Exception {
        return ShareReflectUtil.findField(Class.forName(className), fieldName).get(obj);
    }

    public static void setFieldValue(String className, String fieldName, Object obj, Object value) throws Exception {
        ShareReflectUtil.findField(Class.forName(className), fieldName).set(obj, value);
    }
}
