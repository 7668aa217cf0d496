/*
 * Checks Reflecting's class loading and method calls by name, using a nested Plugin class. Plugin
 * has a private constructor and a private method, so they can only be reached through reflection.
 * The first test sets Reflecting's class loader, loads Plugin by name, calls its static factory,
 * then calls the private method. The second test checks that unknown classes and methods, or a
 * null class, give null.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReflectingTest {

    /**
     * Must be public and static so it can be loaded by its binary name without an outer instance.
     */
    public static class Plugin {
        /**
         * Static so the test can read what load() did, since that method returns nothing.
         */
        static String loaded;
        final String name;

        private Plugin(String name) {
            this.name = name;
        }

        public static Plugin getInstance(String name) {
            return new Plugin(name);
        }

        private void load(String jar, Integer size) {
            loaded = name + ":" + jar + ":" + size;
        }
    }

    @Test
    public void pluginClassIsLoadedByNameAndCalled() {
        // Reflecting loads classes through this static loader, so it is pointed at the test's own
        // loader before getClass is called.
        Reflecting.mClassLoader = ReflectingTest.class.getClassLoader();
        Class<?> cls = Reflecting.getClass(Plugin.class.getName());
        assertSame(Plugin.class, cls);
        // Calls the static getInstance with one String argument "pay"; the class is passed as the
        // target because no instance exists yet.
        Object plugin = Reflecting.invokeMethod(String.class, "pay", "getInstance", cls);
        assertEquals("pay", ((Plugin) plugin).name);
        // This overload takes parameter types and values as arrays and calls the private load on
        // the instance, giving "pay:a.jar:7".
        Reflecting.invokeMethod(new Class[]{String.class, Integer.class}, new Object[]{"a.jar", 7}, "load", plugin);
        assertEquals("pay:a.jar:7", Plugin.loaded);
    }

    @Test
    public void missingClassOrMethodGivesNull() {
        assertNull(Reflecting.getClass("com.galtenor.kxqp.NoSuchPlugin"));
        assertNull(Reflecting.invokeMethod(String.class, "x", "noSuchMethod", Plugin.class));
        // A null class gives null as well, rather than an exception reaching the test.
        assertNull(Reflecting.invokeMethod(String.class, "x", "getInstance", null));
    }
}
