package com.lannonia.lightdj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannonia.lightdj.billing.BillingClientLifecycle;
import com.lannonia.lightdj.nanoleaf.NanoleafConnection;
import com.philips.lighting.hue.sdk.wrapper.domain.SimulatedBridge;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * Has the Hue SDK stand-in's bridge and a Nanoleaf ("Desk", 127.0.0.3) saved before MBLightService
     * starts, as an earlier run would have.
     */
    public static class WithSavedConnections extends TestLightDJApplication {
        public static final String NANOLEAF_MAC = "00:55:da:50:00:01";
        protected String bridgeIp = "127.0.0.1", bridgeId = "001788fffe100491";

        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (intent.getComponent().getClassName().equals(MBLightService.class.getName())) {
                SimulatedBridge.reload(); // the bridge as its data file has it: no state sent yet
                LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(this);
                prefs.saveHueConnectionsList(new ArrayList<>(List.of(new HueBridgeConnection(bridgeIp, bridgeId))));
                NanoleafConnection nanoleaf = new NanoleafConnection(NANOLEAF_MAC, "127.0.0.3", 16021, "token");
                nanoleaf.setName("Desk");
                prefs.saveNanoleafConnectionsList(new ArrayList<>(List.of(nanoleaf)));
            }
            return super.bindService(intent, connection, flags);
        }
    }
}
