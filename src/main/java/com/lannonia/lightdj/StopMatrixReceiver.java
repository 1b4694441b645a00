/*
 * On a broadcast, stops all playback through PlayService, releases the matrix lock if a
 * MatrixActivity exists, shuts down Hue entertainment, then takes services out of the foreground.
 * Each object comes from the application and is null-checked, so an absent service just skips its
 * step.
 */
package com.lannonia.lightdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopMatrixReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LightDJApplication application = ((LightDJApplication) context.getApplicationContext());
        //force stop the matrix
        PlayService playService = application.getPlayService();
        if(playService != null) playService.stopEverything();

        //release the matrix lock
        MatrixActivity ma = application.getMatrixActivity();
        if(ma != null) ma.forceUnlockMatrix();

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

        // Runs even when every earlier step was skipped, so services always leave the foreground.
        application.setServicesAsForeground(false);
    }
}
