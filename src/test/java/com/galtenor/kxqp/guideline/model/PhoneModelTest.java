/*
 * Checks PhoneModel lookups. A known model name gives a handler whose screen 1 names a package and
 * an activity, while a screen number it lacks gives null and an unknown name gives null. A
 * manufacturer name lists its model singletons, and an unknown manufacturer gives an empty list.
 */
package com.galtenor.kxqp.guideline.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneModelTest {

    @Test
    public void modelNameLeadsToItsPermissionScreen() {
        PhoneModel model = PhoneModel.getModelHandler("oppo r7");
        AppInfo notification = model.getAppInfo(1);
        assertEquals("com.oppo.notification.center", notification.getPackageName());
        assertEquals("com.oppo.notification.center.NotificationCenterActivity", notification.getActivityName());
        // A screen the model doesn't have, and a model that isn't known.
        assertNull(model.getAppInfo(3));
        assertNull(PhoneModel.getModelHandler("unknown phone"));
    }

    @Test
    public void manufacturerListsItsModels() {
        // contains matches here because the list holds the same instance that getInstance returns,
        // or one equal to it.
        assertTrue(PhoneModel.getModelsByManufacturer("oppo").contains(OppoR7Model.getInstance()));
        assertTrue(PhoneModel.getModelsByManufacturer("nobody").isEmpty());
    }
}
