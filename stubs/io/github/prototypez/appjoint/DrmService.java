// Stand-in for the service interface that an app-store DRM module exposes through AppJoint (no registry
// here serves it): the module checks the licence of the running app from the given activity.
package io.github.prototypez.appjoint;

import android.app.Activity;

public interface DrmService {
    void checkDrm(Activity activity);
}
