package com.lannonia.lightdj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;

/**
 * Robolectric uses this in place of LightDJApplication (it looks for "Test" + the application's
 * name). Robolectric's bindService connects nothing by itself, so each binding first creates its
 * service and hands over the service's binder; the connection arrives when the main looper runs.
 */
public class TestLightDJApplication extends LightDJApplication {
    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        try {
            Service service = Robolectric.setupService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            shadowOf(this).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return super.bindService(intent, connection, flags);
    }
}
