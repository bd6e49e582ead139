/*
 * Stand-in for the Xposed framework's XposedHelpers: class lookup and reflective calls, with only
 * the members that the module calls. A call takes the first method under that name, in the class
 * or its superclasses, whose parameters accept the arguments.
 */
package de.robv.android.xposed;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class XposedHelpers {

    public static Class<?> findClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false,
                    loader != null ? loader : XposedHelpers.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Xposed throws its own XposedHelpers.ClassNotFoundError here, which a catch of
            // NoClassDefFoundError would not catch.
            throw new NoClassDefFoundError(name);
        }
    }

    public static Class<?> findClassIfExists(String name, ClassLoader loader) {
        try {
            return findClass(name, loader);
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

    public static Object callMethod(Object target, String name, Object... args) {
        return call(target.getClass(), target, name, args);
    }

    public static Object callStaticMethod(Class<?> type, String name, Object... args) {
        return call(type, null, name, args);
    }

    private static Object call(Class<?> type, Object target, String name, Object[] args) {
        // First fit wins; Xposed's callMethod picks the best match.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Xposed wraps the cause in its InvocationTargetError instead.
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodError(type.getName() + "#" + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> boxed = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] != null ? !boxed.isInstance(args[i]) : types[i].isPrimitive()) return false;
        }
        return true;
    }

    private XposedHelpers() {
    }
}
