// Stand-in for the AppJoint library (io.github.prototypez.appjoint), which no registry here serves:
// finds the implementation of a module's service interface, here through java.util.ServiceLoader
// (META-INF/services); returns null when no module on the class path provides one.
package io.github.prototypez.appjoint;

import java.util.Iterator;
import java.util.ServiceLoader;

public final class AppJoint {
    private AppJoint() {
    }

    public static <T> T service(Class<T> serviceClass) {
        Iterator<T> it = ServiceLoader.load(serviceClass).iterator();
        return it.hasNext() ? it.next() : null;
    }
}
