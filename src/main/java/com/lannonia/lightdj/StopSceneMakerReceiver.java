/*
 * Receiver that SceneMakerController's stopIntent targets from the SceneMaker notification; it
 * stops only SceneMaker via PlayService, shuts down Hue entertainment, then drops services from
 * the foreground. Each object is null-checked, so a missing service skips its step.
 */
package com.lannonia.lightdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopSceneMakerReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //stops scenemaker services
        LightDJApplication application = ((LightDJApplication) context.getApplicationContext());
        //stops scenemaker
        PlayService playService = application.getPlayService();
        if(playService != null) playService.stopSceneMaker();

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

        // Reverses the setServicesAsForeground(true) call that runPlaylists makes when it posts
        // the notification.
        application.setServicesAsForeground(false);
    }
}
