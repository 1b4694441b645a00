/*
 * A bare activity that only inflates the SceneMaker controls layout and looks up the shared
 * application object and preferences in onCreate; the fields for BPM text, star images and
 * receivers are declared but never assigned here.
 */
package com.lannonia.lightdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SceneMakerControlsActivity extends AppCompatActivity
{
    private TextView bpmTextView;
    private ImageView star1, star2, star3, star4, star5;
    private TransitionDrawable starTransition;
    private LightDJApplication application;
    private Context context;
    private MBTimer resetTimer;
    private BroadcastReceiver bpmReceiver;
    private Drawable starOn, starOff;
    private static String TAG = "SceneMakerControlsActivity";
    private LightDJSharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_maker_controls);

        // The application context is cast to LightDJApplication, so this only works while the
        // app's Application class is LightDJApplication; otherwise the cast throws
        // ClassCastException.
        context = getApplicationContext();
        application = (LightDJApplication) context;
        prefs = LightDJSharedPreferences.getInstance(context);

    }
}
