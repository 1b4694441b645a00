/*
 * Sets Hue lights one at a time by sending light state updates to the bridge. setLightToColor asks
 * determineAssignedHueColorState to turn an app HSBColor and the master brightness into a planned
 * on/off state, a Hue brightness of 0..254 and an SDK color built for the light's model.
 * prepareLightStateObject packs that plan into a LightState, and sendRequestToHueBridge pushes it
 * over the local connection and logs failures. setLightOff and identifyLight reuse the same send
 * path, and the constructor's context must be the LightDJApplication, which supplies the light
 * service.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.os.SystemClock;

import com.elvishew.xlog.XLog;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeConnectionType;
import com.philips.lighting.hue.sdk.wrapper.connection.BridgeResponseCallback;
import com.philips.lighting.hue.sdk.wrapper.domain.Bridge;
import com.philips.lighting.hue.sdk.wrapper.domain.HueError;
import com.philips.lighting.hue.sdk.wrapper.domain.ReturnCode;
import com.philips.lighting.hue.sdk.wrapper.domain.clip.ClipResponse;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightPoint;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightState;
import com.philips.lighting.hue.sdk.wrapper.domain.device.light.LightStateImpl;
import com.philips.lighting.hue.sdk.wrapper.utilities.Color;
import com.philips.lighting.hue.sdk.wrapper.utilities.ColorImpl;

import java.util.ArrayList;
import java.util.List;

public class HueLegacyController {

    private static final String TAG = "HueLegacyController";
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;

    public HueLegacyController(Context context) {
        XLog.tag(TAG).d("onCreate");
        // The cast throws unless the given context is the LightDJApplication instance.
        application = (LightDJApplication) context;
        prefs = LightDJSharedPreferences.getInstance(context);
    }


    /**
     * Null arguments leave their fields unset. Brightness and color are only added when on is true
     * or not given, so an off command carries just on=false and the transition time.
     */
    private LightState prepareLightStateObject(Boolean isOn, Color color, Integer bright, Integer transitionTime) {
        LightState newState = new LightStateImpl();
        if (isOn != null)
            newState.setOn(isOn);
        if (bright != null) {
            if (isOn != null) {
                if (isOn) {
                    newState.setBrightness(bright);
                }
            } else {
                newState.setBrightness(bright);
            }
        }
        if (color != null) {
            if (isOn != null) {
                if (isOn) {
                    newState.setXyWithColor(color);
                }
            } else {
                newState.setXyWithColor(color);
            }
        }
        newState.setTransitionTime(transitionTime);
        return newState;
    }

    /**
     * Lights without a Hue reference are skipped without notice.
     */
    private void sendRequestToHueBridge(MBLight light, LightState state) {
        final LightPoint hueRef = light.getHueReference();
        if (hueRef != null) {
            LightState refState = hueRef.getLightState();
            // The light's cached state decides this: a color or brightness sent to a light seen as
            // off also switches it on, so the change is visible.
            if (!refState.isOn() && (state.getXy() != null || state.getBrightness() != null)) {
                state.setOn(true);
            }
            // The update is asynchronous; on failure the callback only logs the error list, and
            // nothing is retried.
            hueRef.updateState(state, BridgeConnectionType.LOCAL, new BridgeResponseCallback() {
                @Override
                public void handleCallback(Bridge bridge, ReturnCode returnCode, List<ClipResponse> list, List<HueError> list1) {
                    if (returnCode != ReturnCode.SUCCESS) {
                        XLog.tag(TAG).e("Error changing hue of light " + hueRef.getIdentifier());
                        for (HueError error : list1) {
                            XLog.tag(TAG).e(error.toString());
                        }


                    }
                }
            }, false);
        }
    }

    /**
     * Returns an off state with no color or brightness, an on state with SDK color and brightness,
     * or null when the light has no Hue reference.
     */
    private PlannedHueColorState determineAssignedHueColorState(MBLight light, HSBColor colorToSet, Float brightnessOverride) {

        MBLightService lightService = application.getLightService();

        int hue = mapLIFXtoHueColors(colorToSet.hue);
        // Brightness starts from the master brightness scaled to 254, e.g. 0.5 gives 127.
        int bri = (int) (lightService.getMasterBrightness() * 254f);
        // Brightness override = typically 0 for off
        if (brightnessOverride != null) {
            bri = (int) (brightnessOverride * 254f);
        }

        // Saturation 0..65535 is divided by 258.02, giving at most 253.
        int sat = (int) (colorToSet.sat / 258.02f);
        // Key 501 or a random color takes a fresh color from the light service instead of its own
        // hue. Key 500 and hue 500 both drop saturation to white. Hue 500, and key -1 without an
        // override, take brightness from the color's own brt through the master control.
        if (colorToSet.colorKey == 501 || colorToSet.random) {
            hue = mapLIFXtoHueColors(lightService.selectNewColor(false));
        } else {
            if (colorToSet.colorKey != 500) {
                if (colorToSet.hue != 500) {
                    if (colorToSet.colorKey == -1 && brightnessOverride == null) {
                        bri = lightService.applyMasterBrightnessControl((int) ((float) colorToSet.brt / 258.02));
                    }
                } else {
                    bri = lightService.applyMasterBrightnessControl((int) ((float) colorToSet.brt / 258.02));
                    sat = 0;
                }
            } else {
                sat = 0;
            }
        }

        // Hue can handle up to 254 brightness only - LIFX handles 0-65535
        if (bri < 0 || bri > 254) {
            // Negative values are also set to 254, i.e. full brightness rather than off.
            bri = 254;
        }
        // Hue, saturation and brightness are cut to 0..1 fractions so HSBColor can report off and
        // produce the SDK HSV.
        HSBColor hueColorHSB = new HSBColor((double) hue / 65534f, (double) sat / 254f, (double)bri / 254f);
        // An override of exactly 0 forces off even when the color itself is on.
        if (colorToSet.off || hueColorHSB.off || (brightnessOverride != null && brightnessOverride == 0f)) {
            return new PlannedHueColorState(false, null, null);

        } else {
            Color hueColor = getHueColor(light, hueColorHSB.getHueColorHSV());
            if (hueColor != null) {
                return new PlannedHueColorState(true, hueColor, bri);
            } else {
                return null;
            }
        }
    }


    /**
     * Passes the light's model identifier and software version so the SDK builds the color for
     * that lamp model; returns null without a Hue reference.
     */
    private Color getHueColor(MBLight light, Color.HSV colorHSV) {
        final LightPoint hueRef = light.getHueReference();
        if (hueRef != null) {
            String modelIdentifier = hueRef.getLightConfiguration().getModelIdentifier();
            String swVersion = hueRef.getLightConfiguration().getSwVersion();
            return new ColorImpl(colorHSV, modelIdentifier, swVersion);
        } else {
            return null;
        }
    }

    /**
     * Runs on a new thread so the 800 ms pause does not block the caller. The light gets the on
     * color, then the off color, both with brightness override 0.3 (76 of 254) and a one-second
     * transition.
     */
    public void identifyLight(final MBLight light) {
        final HSBColor offColor = new HSBColor(0, 65535, 32000);
        final HSBColor onColor = new HSBColor(195, 65535, 32000);

        Runnable o = new Runnable() {
            @Override
            public void run() {
                setLightToColor(onColor, light, 1f, 0.3f);
                SystemClock.sleep(800);
                setLightToColor(offColor, light, 1f, 0.3f);
            }
        };
        new Thread(o).start();
    }

    public void setLightsOff(ArrayList<MBLight> selectedLights, int colorIntensity, float speedInSeconds) {
        HSBColor colorToSet = new HSBColor(colorIntensity);
        for (int i = 0; i < selectedLights.size(); i++) {
            setLightOff(selectedLights.get(i), colorToSet, speedInSeconds);
        }
    }

    public void setLightOff(MBLight light, HSBColor colorToSet, float speedInSeconds) {
        Boolean onOffState = light.determineOnOffState(false);
        // The transition is speed × 10 in Hue's 100 ms steps, e.g. 0.5 s gives 5;
        // determineOnOffState(false) supplies the on value.
        LightState state = prepareLightStateObject(onOffState, null, null, (int)(speedInSeconds * 10.0));
        sendRequestToHueBridge(light, state);
    }

    public void setLightsToColor(HSBColor colorToSet, float speedInSeconds, ArrayList<MBLight> selectedLights, float brightnessOverride) {
        for (MBLight light : selectedLights) {
            // Only lights of type HUE are sent; others are skipped.
            if (light.type == LightType.HUE) {
                setLightToColor(colorToSet, light, speedInSeconds, brightnessOverride);
            }
        }
    }

    public void setLightToColor(HSBColor colorToSet, MBLight light, float speedInSeconds, Float brightnessOverride) {

        PlannedHueColorState plannedState = determineAssignedHueColorState(light, colorToSet, brightnessOverride);

        if (plannedState != null) {
            Integer bright = plannedState.getBrightness();
            // An off plan carries no brightness, so -1 is put in to still pass a value on.
            if (bright == null) {
                bright = -1;
            }
            Boolean onOffState = light.determineOnOffState(plannedState.getOn());
            // Speed is truncated to tenths, e.g. 0.25 s gives 2.
            LightState state = prepareLightStateObject(onOffState, plannedState.getColor(), bright, (int)(speedInSeconds * 10.0));
            sendRequestToHueBridge(light, state);
        }
    }

    /**
     * Scales degrees 0..359 by 186 plus 541 into Hue's 0..65535 hue range: 0 gives 541, 120 gives
     * 22861, and 359 would give 67315, so it is capped at 65534. Values of 360 or more return a
     * fixed 47041.
     */
    private int mapLIFXtoHueColors(int lifxColor) {
        if (lifxColor < 360) {
            int hueColor = lifxColor * 186 + 541;
            if (hueColor >= 65535) {
                hueColor = 65534;
            }
            return hueColor;
        } else {
            return 47041;
        }
    }
}
