/*
 * Finds declared fields and constructors by walking from a class up through its superclasses,
 * making the first match accessible and returning it. Private members of parent classes are found,
 * unlike with getField, but interfaces are not searched. When the walk passes Object without a
 * match, a NoSuchFieldException or NoSuchMethodException naming the starting class is thrown.
 */
package com.galtenor.kxqp.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

public class ReflectHelper {

    public static Field findField(Object obj, String name) throws NoSuchFieldException {
        // A field declared in the subclass shadows one of the same name higher up, since the
        // search starts at the object's runtime class.
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                // ignore and search next
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + obj.getClass());
    }

    public static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                // ignore and search next
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + clazz);
    }

    public static Constructor<?> findConstructor(Object obj, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                // Constructors are not inherited, so a match found higher up belongs to that
                // superclass and builds an instance of it, not of obj's class.
                Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
                if (!constructor.isAccessible()) {
                    constructor.setAccessible(true);
                }
                return constructor;
            } catch (NoSuchMethodException e) {
                // ignore and search next
            }
        }
        throw new NoSuchMethodException("Constructor with parameters " + Arrays.asList(parameterTypes)
                + " not found in " + obj.getClass());
    }

}
