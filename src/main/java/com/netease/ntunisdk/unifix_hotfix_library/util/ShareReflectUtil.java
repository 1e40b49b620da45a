/*
 * Looks up a field or method by name on a class and then on each superclass in turn, and returns
 * the first declared match already made accessible; ReflectUtil's by-name getters and setters use
 * findField.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Field and method lookups that also search the superclasses, returned accessible.
 */
public class ShareReflectUtil {

    public static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Starting from getDeclaredField on clazz itself finds private members too, and the loop
        // ends after Object, whose superclass is null.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        // Reached only when no class in the chain declares the name; the message names the
        // starting class, not the last one searched.
        throw new NoSuchFieldException("Field " + name + " not found in " + clazz);
    }

    /**
     * Parameter types must match the declaration exactly, and a subclass declaration is found
     * before one with the same signature higher up.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        throw new NoSuchMethodException("Method " + name + " not found in " + clazz);
    }
}
