package com.galtenor.app;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * The resources a service of the :lbcore process shows with: those of the context it was created
 * on, so that its own getResources override does not call itself.
 */
public class FragmentCallback {
    public static Resources getResources(Service service) {
        android.content.Context base = ((ContextWrapper) service).getBaseContext();
        return base != null ? base.getResources() : service.getApplicationContext().getResources();
    }
}
