/*
 * Finds a public method, inherited ones included, by name and argument count only, and invokes it
 * on object with args.
 */
package com.mivarex.toolbox.reflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls public methods by name through reflection, for methods the SDK hides.
 */
public class MethodUtils {

    public static Object invokeMethod(Object object, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        for (Method method : object.getClass().getMethods()) {
            // Argument types are not checked; among overloads with the same count, the order
            // getMethods returns decides which one runs.
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                return method.invoke(object, args);
            }
        }
        throw new NoSuchMethodException(object.getClass().getName() + "." + methodName);
    }
}
