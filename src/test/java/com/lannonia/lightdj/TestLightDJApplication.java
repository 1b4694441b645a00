package com.lannonia.lightdj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannonia.lightdj.billing.BillingClientLifecycle;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of LightDJApplication (it looks for "Test" + the application's
 * name), one per test. Singletons that keep the previous test's application (and its receivers)
 * are cleared first.
 * Robolectric's bindService connects nothing by itself, so each binding first creates its service
 * and hands over the service's binder; the connection arrives when the main looper runs.
 */
public class TestLightDJApplication extends LightDJApplication {
    @Override
    public void onCreate() {
        try {
            for (Field singleton : new Field[]{LightDJSharedPreferences.class.getDeclaredField("instance"),
                    BillingClientLifecycle.class.getDeclaredField("INSTANCE"),
                    LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
                singleton.setAccessible(true);
                singleton.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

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
