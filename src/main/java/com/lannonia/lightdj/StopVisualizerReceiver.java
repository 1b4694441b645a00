/*
 * On a broadcast, disables the visualizer through the application, shuts down Hue entertainment
 * when the light service and Hue controller exist, then takes services out of the foreground.
 */
package com.lannonia.lightdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopVisualizerReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //stops visualizer services
        LightDJApplication application = ((LightDJApplication) context.getApplicationContext());

        application.setVisualizerEnabled(false,true);

        //try to shutdown the hue, if we can
        MBLightService ls = application.getLightService();
        if(ls != null)
        {
            PhilipsHueController pc = ls.getHueController();
            if(pc != null)
            {
                boolean canShutDown = true;
                pc.shutdownEntertainment(canShutDown);
            }
        }

        // Reached whether or not the Hue shutdown ran.
        application.setServicesAsForeground(false);
    }
}
