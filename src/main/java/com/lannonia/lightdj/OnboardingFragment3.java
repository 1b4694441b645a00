/*
 * Onboarding page offering Hue, LIFX and Nanoleaf setup. Hue and Nanoleaf taps open their pairing
 * screens with a from-welcome flag, while a LIFX tap only advances the pager when the light
 * service exists. On resume, if any light type is already connected and the pager is still on page
 * index 2, it moves to index 3 after a short delay. setViewPager must be called before the pager
 * can move, and each move is skipped while pager is null.
 */
package com.lannonia.lightdj;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lannonia.lightdj.nanoleaf.NanoleafPairingActivity;

public class OnboardingFragment3 extends Fragment {

    private Button nanoleafButton;
    private Button hueButton;
    private Button lifxButton;
    private ViewPager pager;

    public void setViewPager(ViewPager viewPagerInput) {
        this.pager = viewPagerInput;
    }

    boolean subscribeAlreadyShown = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_screen3, container, false);
        hueButton = view.findViewById(R.id.hueButton);
        if (hueButton != null) {
            hueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), HueConnectionActivity.class);
                    // The extra's key comes from a string resource, so the receiving activity must
                    // read it with the same resource.
                    intent.putExtra(getString(R.string.connectingfromwelcome), true);
                    startActivity(intent);
                }
            });
        }
        lifxButton = view.findViewById(R.id.lifxButton);
        if (lifxButton != null) {
            lifxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No pairing screen is opened for LIFX here; the tap only moves on, and does
                    // nothing when the application has no light service yet.
                    LightDJApplication app = ((LightDJApplication)getActivity().getApplication());
                    MBLightService lightService = app.getLightService();
                    if (lightService != null) {
                        // new Handler() binds to the calling thread's looper, here the UI thread,
                        // and the 100 ms delay runs the page change after the click handler
                        // returns.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (pager != null) {
                                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                                }
                            }
                        }, 100);
                    }
                }
            });
        }
        nanoleafButton = view.findViewById(R.id.nanoleafButton);
        if (nanoleafButton != null) {
            nanoleafButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), NanoleafPairingActivity.class);
                    intent.putExtra(getString(R.string.connectingfromwelcome), true);
                    startActivity(intent);
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LightDJApplication app = ((LightDJApplication)getActivity().getApplication());
        MBLightService lightService = app.getLightService();
        if (lightService != null) {
            // Any one connected system counts, so coming back from a successful Hue or Nanoleaf
            // pairing advances onboarding.
            boolean connected = lightService.isHueConnected() || lightService.isNanoleafConnected() || lightService.isLIFXConnected();
            if (connected) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Checks the page again when the runnable fires, so it advances only from
                        // index 2 and does nothing if the user has already moved during the delay.
                        if (pager != null && pager.getCurrentItem() == 2) {
                            pager.setCurrentItem(3, true);
                        }
                    }
                }, 100);
            }
        }
    }

}
