/*
 * Looks up classes, fields and methods by name through reflection, so the SDK can use an optional
 * library only when it is present. Each lookup turns a failure into null or false instead of
 * throwing.
 */
package com.reyun.solar.engine.utils.store;

import java.lang.reflect.Field;

/**
 * 反射辅助：按类名查找可选依赖中的类、字段和方法，找不到时返回 null
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    public static Class<?> getClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * 返回第一个能加载到的类
     */
    public static Class<?> getCurrentClass(String[] classNames) {
        for (String className : classNames) {
            Class<?> clazz = getClassByName(className);
            if (clazz != null) {
                return clazz;
            }
        }
        return null;
    }

    public static boolean isInstance(Object object, String[] classNames) {
        for (String className : classNames) {
            Class<?> clazz = getClassByName(className);
            if (clazz != null && clazz.isInstance(object)) {
                return true;
            }
        }
        return false;
    }

    public static Object findField(String[] classNames, Object target, String field) {
        Class<?> clazz = getCurrentClass(classNames);
        // Only the first loadable class is searched; if it lacks the field, later class names are
        // not tried.
        return clazz == null ? null : findField(clazz, target, field);
    }

    /**
     * 依次尝试各个字段名（不同版本的库字段名不同），返回第一个存在的字段的值
     */
    public static Object findField(Class<?> clazz, Object target, String... fields) {
        for (String name : fields) {
            try {
                // getDeclaredField sees only fields declared on clazz itself, not inherited ones.
                // A null target for an instance field throws and returns null without trying the
                // remaining names.
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // 换下一个字段名
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static Object callMethod(Object target, String method) {
        try {
            // Only public no-argument methods, inherited ones included, are found. A void method,
            // a null result and a failure all return null.
            return target.getClass().getMethod(method).invoke(target);
        } catch (Exception e) {
            return null;
        }
    }
}
