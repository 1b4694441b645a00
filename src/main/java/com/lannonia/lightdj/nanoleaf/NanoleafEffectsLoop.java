/*
 * Streams animated light effects to Nanoleaf panels from a background play thread.
 * updateParameters either changes the values of the running effect in place, or stops the loop and
 * starts a new thread when the effect changes or nothing is running. That thread switches on the
 * effect and calls a do...Loop method, which builds a byte frame from panel positions, the colors
 * and brightness, sends it through the controller, and sleeps. Most loops poll shouldAbortEffect,
 * so clearing parameters or starting a newer thread ends them; finite and one-shot effects call
 * stopEffectLoop themselves. Fields such as the pong position, rain drops, last frame and perlin
 * settings carry animation state from frame to frame and across restarts.
 */
package com.lannonia.lightdj.nanoleaf;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.HSBColor;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.NanoleafHelpers;
import com.lannonia.lightdj.PlayService;
import com.lannonia.lightdj.RGBColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;

public class NanoleafEffectsLoop {
    private static String TAG = "ActiveEffectsPlayer";
    private NanoleafController controller;
    private boolean loopRunning = false;
    private NanoleafEffectsParameters parameters;
    private boolean colorChangeToggle = false;
    /**
     * Centre of the pong ball, carried between frames and across restarts of the effect. While
     * either value is null, the first pong frame seeds it from panel 0's x and panel 1's y.
     */
    private Integer lastPongX = null;
    private Integer lastPongY = null;
    /**
     * Step added to the ball position on each 50 ms pong frame. The sign flips on each bounce, and
     * these are fields, so the direction survives a stop and restart.
     */
    private int xInterval = 13;
    private int yInterval = 23;
    private ArrayList<Integer> litPanels = new ArrayList<>();
    /**
     * Distance, in panel coordinate units, within which a panel counts as inside the pong ball.
     * isPointInCircle compares squared distances against it.
     */
    private double pongRadius = 60;
    /**
     * Column indices (coordinate divided by 100) that currently hold a live rain drop. New drops
     * avoid them until every column in range is taken, and a drop frees its column when it leaves
     * the panel area.
     */
    private ArrayList<Integer> lastRainColumns = new ArrayList<>();
    private int maxColumns = 0;
    /**
     * Centres of the live rain drops. Each frame replaces the list with the moved drops that are
     * still within bounds.
     */
    private ArrayList<Point> rainPositions = new ArrayList<>();
    private double rainRadius = 50;
    /**
     * Coordinate units a drop moves per frame, and how many frames pass between new drops.
     * createRainFrame sets them to 7 and 25 whenever scattershot is true, and those values persist
     * into later frames.
     */
    private int rainSpeed = 20;
    private int rainCreationRate = 12;
    /**
     * Index into panelsForWaves of the last studio pulse origin, reused until the combo value is a
     * multiple of 4.
     */
    private Integer lastRandomPanel;
    /**
     * Last northern-lights or perlin frame sent. A frame identical to it is not sent again, and
     * the value persists when the effect restarts.
     */
    byte[] lastFrame = null;
    /**
     * Set on every northern-lights frame. The first scales how far the noise sample window drifts;
     * the second maps panel coordinates into perlin matrix indices.
     */
    private double perlinOffsetDistance = 50.0;
    private double panelScale = 0.05;
    /**
     * Cast from the constructor's Context, so the object must be built with the application
     * context. Any other Context type throws ClassCastException.
     */
    private final LightDJApplication application;
    /**
     * Identity of the play thread allowed to run. It is volatile so a thread that has been
     * replaced sees the change at its next check.
     */
    private volatile Thread activeThread;

    /**
     * Becomes false as soon as stopEffectLoop clears parameters, even though loopRunning stays
     * true for the following 150 ms.
     */
    public boolean isRunning() {
        return parameters != null;
    }

    NanoleafEffectsLoop(Context context, NanoleafController controller) {
        this.controller = controller;
        // Fills the random palette with four entries before any frame is built, so lookups such as
        // getRandomColors().get(1) have something to return.
        NanoleafHelpers.pickNewRandomColors(4);


        application = (LightDJApplication) context;
    }

    /**
     * Stores the parameters before starting the thread, because the thread's loop condition reads
     * them. If loopRunning is still true, no thread is started and the parameters are simply
     * replaced for the thread already running.
     */
    private void runInstructions(NanoleafEffectsParameters params) {
        this.parameters = params;
        runNanoleafEffectsLoop();
    }

    /**
     * Defaults to direction 0, wavelength 2 and nulls for the rest. A null runCount makes the
     * loops run until stopped. Effects that unbox boltLength, transitionLength or combo (the
     * studio effects) cannot start from this overload.
     */
    public void updateParameters(ArrayList<HSBColor> colors, NanoleafConstants.NanoleafLoopEffect effect) {
        updateParameters(
                colors,
                effect,
                0D,
                2f,
                null,null,null,null,null);
    }

    /**
     * Restarts only when nothing is stored, the effect differs, or the loop is not running.
     * Otherwise it overwrites the fields of the live parameter object, so a running loop sees the
     * new values at its next read. Values the loop read once at its start do not change; for
     * example, WAVE sorts panels by direction only when doWaveLoop is entered.
     */
    public void updateParameters(ArrayList<HSBColor> colors
            , NanoleafConstants.NanoleafLoopEffect effect
            , Double waveDirection
            , Float wavelength
            , Integer runCount
            , Integer boltLength
            , Integer transitionLength
            , Integer combo
            , Double activeDegrees) {
        if (this.parameters == null || this.parameters.getEffect() != effect || !this.loopRunning) {
            if (this.loopRunning) {
                stopEffectLoop();
            }
            runInstructions(new NanoleafEffectsParameters(effect, colors, waveDirection, wavelength, runCount, boltLength, transitionLength, combo, activeDegrees));
        } else {
            this.parameters.setColors(colors);
            this.parameters.setWaveDirection(waveDirection);
            this.parameters.setWavelength(wavelength);
            this.parameters.setRunCount(runCount);
            this.parameters.setBoltLength(boltLength);
            this.parameters.setTransitionLength(transitionLength);
            this.parameters.setCombo(combo);
            this.parameters.setActiveDegrees(activeDegrees);

        }

    }


    /**
     * Effect methods return as soon as this is true. The dispatch loop in runNanoleafEffectsLoop
     * then checks the same two conditions and ends the thread.
     */
    private boolean shouldAbortEffect() {
        // A play thread replaced by a newer one stops at its next check.
        return this.parameters == null || Thread.currentThread() != activeThread;
    }

    /**
     * Called by outside callers, and from the play thread itself when a finite or one-shot effect
     * ends. In the latter case the 150 ms sleep runs on the play thread, which then returns to its
     * loop check, sees null and exits.
     */
    public void stopEffectLoop() {
        if (this.parameters != null) {
            // Clearing parameters is the stop signal: every effect loop polls it through
            // shouldAbortEffect, and the dispatch loop ends on null. The 150 ms sleep gives the
            // play thread time to see it before loopRunning is cleared, and a thread started
            // after it makes the old one stop at its next check. Without it,
            // runNanoleafEffectsLoop could start a second thread while the first is still inside a
            // frame.
            this.parameters = null;
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared even if the sleep was interrupted, so a later updateParameters can always
            // start a new thread.
            this.loopRunning = false;
        }
    }

    /**
     * Only starts a thread when loopRunning is false. loopRunning is set inside the thread, so
     * callers stop the old loop before calling this.
     */
    private void runNanoleafEffectsLoop() {
        if (!this.loopRunning) {
            Runnable playThread = new Runnable() {
                @Override
                public void run() {
                    // Each pass runs one effect method. Endless effects return only on abort;
                    // one-shot ones such as lightning or fireworks return after one burst and are
                    // called again here.
                    while (parameters != null && activeThread == Thread.currentThread()) {
                        // Set on every pass so that a stop that ran during the previous pass does
                        // not leave the flag false while this thread keeps working.
                        loopRunning = true;
                        // Checked again because another thread can clear parameters between the
                        // loop test and this line.
                        if (parameters != null) {
                            // run effect
                            NanoleafConstants.NanoleafLoopEffect effect = parameters.getEffect();
                            switch (effect) {
                                case WAVE:
                                case SCAN:
                                case IMPACT:
                                case ASCENT:
                                case VORTEX:
                                    doWaveLoop(parameters);
                                    break;
                                case ROTATION:
                                case BEACON:
                                    doRotationLoop(parameters);
                                    break;
                                case ZOUT:
                                    doZoutLoop(parameters);
                                    break;
                                case ZIN:
                                    doZinLoop(parameters);
                                    break;
                                case PONG:
                                    doPongLoop(parameters);
                                    break;
                                case SWAGGER:
                                    doSwaggerLoop(parameters);
                                    break;
                                case FIREWORKS:
                                    doFireworksLoop(parameters);
                                    break;
                                case PERLIN:
                                    doNorthernLightsLoop(parameters, true);
                                    break;
                                case NORTHERNLIGHTS:
                                    doNorthernLightsLoop(parameters, false);
                                    break;
                                case RAINFALL:
                                case RIVERS:
                                    doRainfallLoop(parameters);
                                    break;
                                case LIGHTNING:
                                    doLightningLoop(parameters);
                                    break;
                                case STUDIO5X:
                                    doStudio5xLoop(parameters);
                                    break;
                                case STUDIOPULSE:
                                    doStudioPulseLoop(parameters);
                                    break;
                            }
                        }
                    }
                    // Only the current thread clears the flag, so an older thread that finishes
                    // late cannot mark a newer running loop as stopped.
                    if (activeThread == Thread.currentThread()) {
                        loopRunning = false;
                    }
                }
            };
            // Assigned before start, so the new thread's first check against activeThread already
            // matches.
            activeThread = new Thread(playThread);
            activeThread.start();
        }
    }


    /**
     * Plays one burst lasting estimateFadeTime(16) seconds, firing combo effects in the first two
     * colors at random gaps. It does not stop the loop, so the dispatch loop repeats it until
     * stopped.
     */
    private void doFireworksLoop(NanoleafEffectsParameters parameters) {
        int totalTime = (int) (application.getPlayService().estimateFadeTime(16) * 1000);
        int minTime = 50;
        int maxTime = 400;
        if (controller.panelsForIteration.size() > 0) {
            // A single panel gets longer gaps of 150 to 750 ms so the flashes do not blur
            // together.
            if (controller.panelsForIteration.size() == 1) {
                minTime = 150;
                maxTime = 750;
            }

            while (totalTime > 0) {
                if (shouldAbortEffect()) return;
                HSBColor color;

                // Chooses between the first two colors, so the color list needs at least two
                // entries.
                if (NanoleafController.getRandom(1, 2) == 1) {
                    color = parameters.getColors().get(0);
                } else {
                    color = parameters.getColors().get(1);
                }

                int timeSlice = NanoleafController.getRandom(minTime, maxTime);
                controller.performComboEffect(color, 0.0f, 0.6f, 100);

                // Near the end the whole remainder becomes the last gap. Example: with 500 ms left
                // and a random slice of 450, 50 ms remain; the next pass has 50 < 400, so its
                // slice is 50 and the loop ends at 0.
                if (totalTime < maxTime) {
                    timeSlice = totalTime;
                }
                totalTime -= timeSlice;

                // Sleeps in 10 ms steps so an abort is noticed within about 10 ms. A remainder
                // under 10 ms is slept exactly.
                while (timeSlice > 0) {
                    if (shouldAbortEffect()) return;
                    if (timeSlice < 10) {
                        try {
                            Thread.sleep(timeSlice);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        timeSlice = 0;
                        continue;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    timeSlice -= 10;
                }
            }
        }


    }

    /**
     * Fades the panels toward one of seven direction angles at a time, alternating the first two
     * colors, and waits one estimated fade between steps.
     */
    private void doSwaggerLoop(NanoleafEffectsParameters parameters) {
        if (controller.panelsForIteration.size() > 0) {
            PlayService playService = application.getPlayService();
            int numDirectionIndices = 7;
            int nextIndex = 0;
            double[] hueRange = new double[numDirectionIndices];
            // Seven slices of 360/7 ≈ 51.43 degrees, each centred with a half-slice offset: about
            // 25.71, 77.14, 128.57 degrees and so on.
            double sliceSize = 360.0 / numDirectionIndices;
            double offset = sliceSize / 2.0;
            for (int i = 0; i < numDirectionIndices; i++) {
                double hue = i * sliceSize + offset;
                hue = NanoleafHelpers.simplifyAngle(hue);
                hueRange[i] = hue;
            }

            Integer runCount = parameters.getRunCount();
            int counter = 0;
            // With a runCount, counter runs from 0 to runCount*7 inclusive. Example: runCount 1
            // gives 8 fades, then stopEffectLoop.
            while (runCount == null || counter <= runCount * numDirectionIndices) {

                if (shouldAbortEffect()) return;
                // Even steps use color 0 and odd steps color 1. A random color is replaced by the
                // step's concurrent random color.
                HSBColor color = parameters.getColors().get(counter % 2);
                if (color.random) {
                    color = NanoleafHelpers.getConcurrentRandom(counter);
                }
                double hue = hueRange[nextIndex];
                controller.fadePanelsTo(color, hue, 2.0, 0.4f, false, false);

                // Stepping by 2 modulo 7 visits indices 0, 2, 4, 6, 1, 3, 5 before repeating, so
                // every direction is used once per seven steps.
                nextIndex += 2;
                if (nextIndex >= numDirectionIndices) {
                    nextIndex -= numDirectionIndices;
                }
                counter++;

                // Waits for the estimated time of the fade just started, converted from seconds to
                // milliseconds.
                int timeSlice = (int) (playService.estimateFadeTime(2) * 1000);

                while (timeSlice > 0) {
                    if (shouldAbortEffect()) return;
                    // Unlike the fireworks loop, a remainder under 10 ms still sleeps a full 10
                    // ms.
                    if (timeSlice < 10) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        timeSlice = 0;
                        continue;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    timeSlice -= 10;
                }
            }
            // Reached only when a finite runCount is used up. An endless run leaves through
            // shouldAbortEffect.
            stopEffectLoop();
        } else {
            // With no panels it sleeps a second before returning, so the dispatch loop does not
            // spin.
            XLog.tag(TAG).d("No panels detected");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a moving sine wave of the two colors across the panels every 50 ms. The panel order
     * comes from a direction sort, or from distance to the centroid for VORTEX and IMPACT, and is
     * fixed when the method starts.
     */
    private void doWaveLoop(NanoleafEffectsParameters parameters) {
        // Unboxes the stored Double, so waveDirection must be non-null. The short updateParameters
        // passes 0.
        double direction = parameters.getWaveDirection();
        ArrayList<NanoleafController.NanoleafDistanceInfo> panelsSortedByDistance;
        if (parameters.getEffect() == NanoleafConstants.NanoleafLoopEffect.VORTEX || parameters.getEffect() == NanoleafConstants.NanoleafLoopEffect.IMPACT) {
            panelsSortedByDistance = controller.sortPanelsForCentroid(false);
        } else {
            panelsSortedByDistance = controller.sortPanelsForWave(direction, null);
        }

        if (panelsSortedByDistance.size() > 0) {
            // Also unboxed, so wavelength must be non-null.
            float wavelength = parameters.getWavelength();
            Integer runCount = parameters.getRunCount();
            PlayService playService = application.getPlayService();
            int fade = 1;
            int timeSlice = 50;
            // Frames per estimated fade. Example: a fade of 0.5 s at 50 ms per frame gives offset
            // 10.
            int offset = (int) ((playService.estimateFadeTime(fade) * 1000f) / (float) timeSlice);
            int counter = 0;
            // A finite run sends offset*(int)wavelength*runCount+1 frames. Example: offset 10,
            // wavelength 2, runCount 3 gives 61 frames. The wavelength is truncated first, so a
            // wavelength below 1 gives a single frame.
            while (runCount == null || counter <= offset * (int) wavelength * runCount) {
                if (shouldAbortEffect()) return;
                // Recomputed every frame so a change in the play service's fade estimate changes
                // the wave speed at once.
                offset = (int) ((playService.estimateFadeTime(fade) * 1000f) / (float) timeSlice);
                byte[] wave = createWaveFrame(parameters.getColors(), counter, offset, wavelength, panelsSortedByDistance, parameters.getEffect());
                if (wave != null) {
                    controller.sendPacket(wave);
                }
                try {
                    Thread.sleep(timeSlice);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An endless run wraps counter at 2*offset*wavelength frames, which is one full
                // sine period in createWaveFrame, so the wrap is seamless for whole wavelengths.
                // Example: offset 10, wavelength 2 wraps at 40. VORTEX counts down so its wave
                // runs the other way.
                if (runCount == null) {
                    if (parameters.getEffect() == NanoleafConstants.NanoleafLoopEffect.VORTEX) {
                        counter--;
                        if (counter <= offset * (int) wavelength * 2 * -1) {
                            counter = 0;
                        }
                    } else {
                        counter++;
                        if (counter >= offset * (int) wavelength * 2) {
                            counter = 0;
                        }
                    }

                } else {
                    counter++;
                }
            }
            stopEffectLoop();
        } else {
            XLog.tag(TAG).d("No panels detected");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds one frame for all listed panels. Each panel's value is sin((L - d + off) / L * π /
     * wavelength), where L is the gradient line length and d the panel's sorted distance; off
     * moves by L for every force frames. The sign picks color 0 or 1 and the magnitude sets the
     * brightness.
     */
    private byte[] createWaveFrame(final ArrayList<HSBColor> colors, int frameNumber, int force, float wavelength, final
    ArrayList<NanoleafController.NanoleafDistanceInfo> panelList, NanoleafConstants.NanoleafLoopEffect effect) {

        final String model = controller.getModel();
        byte[] bytes;
        float masterBrightness = application.getLightService().getMasterBrightness();
        int numPanels = panelList.size();
        bytes = NanoleafHelpers.getNumPanelsBytes(numPanels, controller.getLegacyAuroraCompatibilityMode(), model);

        float length = (float) controller.gradientLineLength;
        // Example: L 100, force 10, frame 5 gives off 50. A panel at d 100 then has sin(50/100 *
        // π/2) ≈ 0.707, so it shows color 0 at about 71% of the combined brightness.
        int off = (int) (((float) frameNumber / force) * length);
        int left = 0;
        int right = 0;

        // Folds the device brightness into the master value that scales every panel below.
        masterBrightness *= controller.deviceBrightness;

        for (int i = 0; i < numPanels; i++) {
            int panelId = (int) panelList.get(i).panel.panelID;
            double distance = controller.gradientLineLength - panelList.get(i).distance;
            float col = (float) Math.sin((distance + off) / length * Math.PI / wavelength);

            float brite = Math.abs(col * masterBrightness);

            // left counts panels in the negative half (color 1) and right those in the positive
            // half (color 0). They drive the palette swap after the loop.
            int upDown = 0;
            if (col < 0) {
                left++;
                upDown = 1;
            } else {
                right++;
                upDown = 0;

            }

            HSBColor color = colors.get(upDown);

            // SCAN ignores the wave amplitude: panels near a crest or trough (|value| > 0.96) get
            // color 0 at full brightness and the rest get color 1, which draws narrow bands.
            if (effect == NanoleafConstants.NanoleafLoopEffect.SCAN) {

                brite = (masterBrightness * 1.0f);
                if (col > 0.96f || col < -0.96f) {
                    upDown = 0;
                    color = colors.get(upDown);
                    if (color.random) {
                        color = NanoleafHelpers.getRandomColors().get(upDown);
                    }
                } else {
                    upDown = 1;
                    color = colors.get(upDown);
                    if (color.random) {
                        color = NanoleafHelpers.getRandomColors().get(upDown);
                    }
                }
            } else {
                // If the random palette is too short for this index, a color is picked for it
                // first so the get below stays in range.
                if (color.random) {
                    if (NanoleafHelpers.getRandomColors().size() <= upDown) {
                        NanoleafHelpers.pickNewRandomColorForIndex(upDown);
                    }
                    color = NanoleafHelpers.getRandomColors().get(upDown);
                }
            }
            RGBColor dmxColor = NanoleafHelpers.getRGBColor(color, controller.deviceBrightness, brite, null);

            byte r = (byte) dmxColor.getRed();
            byte g = (byte) dmxColor.getGreen();
            byte b = (byte) dmxColor.getBlue();

            // Every panel uses the same value 2 for the last numeric argument, as the pong and
            // rotation frames do.
            byte[] byteArray = controller.formatNanoleafStreamingMessage(panelId, r, g, b, 2, controller.getLegacyAuroraCompatibilityMode());
            bytes = ArrayUtils.addAll(bytes, byteArray);

        }

        // A random color is replaced only while no panel shows it: color 1 when no panel is
        // negative, then color 0 when no panel is positive. The toggle forces the two swaps to
        // alternate.
        if (left == 0 && !this.colorChangeToggle) {
            NanoleafHelpers.pickNewRandomColorForIndex(1);
            this.colorChangeToggle = true;
        } else if (right == 0 && this.colorChangeToggle) {
            NanoleafHelpers.pickNewRandomColorForIndex(0);
            this.colorChangeToggle = false;
        }

        return bytes;

    }


    /**
     * Random walk over the adjacency lists from the seed, adding one neighbour at a time until
     * desiredNodes panels are reached. It stops early when the last panel has no list or no
     * neighbour passes the filter. Panels already on the path are not excluded, so the walk can
     * step back onto one.
     */
    private ArrayList<NanoleafPanel> getLightningPath(NanoleafPanel seed, SparseArray<ArrayList<NanoleafPanel>> adjacencyMatrix, int desiredNodes, String model) {
        ArrayList<NanoleafPanel> currentPath = new ArrayList<>();
        currentPath.add(seed);

        boolean nextPanelFound;
        // Only the lines model filters neighbours by distance; every other model accepts the first
        // neighbour after the shuffle.
        boolean sameShape = model.equals(NanoleafController.linesModel);
        boolean evaluatingSmallPattern = true;
        while (currentPath.size() < desiredNodes) {
            ArrayList<NanoleafPanel> allNeighbors = adjacencyMatrix.get(currentPath.get(currentPath.size() - 1).panelID);
            if (allNeighbors == null) {
                XLog.tag(TAG).v("No adjacent panels found - Is the adjacency matrix correctly including new shapes with different minimum distances? -JRT");
                break;
            }
            nextPanelFound = false;
            // Shuffles the controller's adjacency list in place, so its order changes for every
            // later user of the same list.
            Collections.shuffle(allNeighbors);
            for (NanoleafPanel option : allNeighbors) {
                // NL59 paths alternate between two sets of accepted neighbour distances
                double firstRangeLow = evaluatingSmallPattern ? 76 : 82;
                double firstRangeHigh = evaluatingSmallPattern ? 78 : 97;
                double secondRangeLow = evaluatingSmallPattern ? 0 : 46;
                double secondRangeHigh = evaluatingSmallPattern ? 0 : 50;
                double distance = NanoleafHelpers.getPanelDistance(currentPath.get(currentPath.size() - 1), option);

                // For the lines model the accepted step alternates. A small step needs a distance
                // strictly between 76 and 78 (the 0 to 0 range matches nothing). The next needs 82
                // to 97 or 46 to 50, then it is a small step again.
                if (!sameShape || (distance > firstRangeLow && distance < firstRangeHigh) || (distance > secondRangeLow && distance < secondRangeHigh)) {
                    currentPath.add(option);
                    evaluatingSmallPattern = !evaluatingSmallPattern;
                    nextPanelFound = true;
                    break;
                }
            }
            if (!nextPanelFound) {
                break;
            }
        }


        return currentPath;
    }

    /**
     * Draws one bolt along a random path of 3 to at most 10 panels, 100 ms per panel, then holds
     * all panels off for 5 to 9 frames. It checks for abort only once, before the bolt, so a stop
     * takes effect only after the whole bolt. It does not stop the loop, so the dispatch loop
     * draws new bolts until stopped.
     */
    private void doLightningLoop(NanoleafEffectsParameters parameters) {
        int maxPanel = controller.panelsForWaves.size() - 1;
        int firstPanel = MBLightService.getRandom(0, maxPanel);
        // An empty panel list gives maxPanel -1 and a null start panel, which leads to the
        // one-second idle sleep below.
        NanoleafPanel firstPanelObj = maxPanel >= 0 ? controller.panelsForWaves.get(firstPanel) : null;
        if (firstPanelObj != null) {
            ArrayList<NanoleafPanel> panelPath = getLightningPath(firstPanelObj, controller.adjacentPanelNodes, MBLightService.getRandom(3, maxPanel > 10 ? 10 : maxPanel), controller.getModel());
            if (shouldAbortEffect()) return;

            int timeSlice = 100;
            for (NanoleafPanel path : panelPath) {
                // The color is read again for each step, so a color change through
                // updateParameters appears in the middle of a bolt.
                HSBColor color = parameters.getColors().get(0);
                if (color != null) {
                    byte[] frame = createLightningFrame(color, path);
                    if (frame.length > 0) {
                        controller.sendPacket(frame);
                    }
                }
                try {
                    Thread.sleep(timeSlice);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Each pass sends an all-off frame (null panel), so the panels stay dark for 500 to
            // 900 ms before the next bolt.
            int blinks = MBLightService.getRandom(5, 9);

            for (int i = 0; i < blinks; i++) {
                byte[] frame = createLightningFrame(HSBColor.getHsbOff(), null);
                if (frame.length > 0) {
                    controller.sendPacket(frame);
                }
                try {
                    Thread.sleep(timeSlice);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


        } else {
            XLog.tag(TAG).d("No panels detected");

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Encodes every panel in panelsForWaves. The given panel gets full brightness, its adjacent
     * panels get half, and all others are off. A null panel gives an all-off frame.
     */
    private byte[] createLightningFrame(HSBColor color, NanoleafPanel currentPanel) {

        ArrayList<NanoleafPanel> panelIDs = new ArrayList<>();
        if (currentPanel != null) {
            panelIDs.add(currentPanel);
            ArrayList<NanoleafPanel> borderPanels = controller.adjacentPanelNodes.get(currentPanel.panelID);
            if (borderPanels != null) {
                panelIDs.addAll(borderPanels);
            }
        }

        ArrayList<NanoleafPanel> panelList = controller.panelsForWaves;

        int numPanels = panelList.size();
        final String model = controller.getModel();
        // The lines model gets a header without the full payload flag; every other model uses the
        // full one.
        boolean fullPayload = model.equals(NanoleafController.linesModel) ? false : true;
        byte[] bytes = NanoleafHelpers.getNumPanelsBytes(numPanels, controller.getLegacyAuroraCompatibilityMode(), model, fullPayload);
        float masterBrightness = application.getLightService().getMasterBrightness();


        float starBrightness = 1.0f;
        float endBrightness = 0.5f;
        masterBrightness *= controller.deviceBrightness;


        for (int i = 0; i < numPanels; i++) {
            NanoleafPanel currentPanelLoop = panelList.get(i);
            int panelId = (int) currentPanelLoop.panelID;
            float brite = 0;
            if (panelIDs.size() > 0 && panelId == panelIDs.get(0).panelID) brite = (starBrightness * masterBrightness);
            else if (panelIDs.contains(currentPanelLoop)) brite = (endBrightness * masterBrightness);

            int upDown;
            HSBColor newColor = color.copyToNewObject();
            if (panelIDs.contains(currentPanelLoop)) {
                upDown = 0;
                if (newColor.random) {
                    newColor = NanoleafHelpers.getRandomColors().get(upDown);
                }
            } else {
                newColor = HSBColor.getHsbOff();
            }
            RGBColor dmxColor = NanoleafHelpers.getRGBColor(newColor, controller.deviceBrightness, brite, null);

            byte r = (byte) dmxColor.getRed();
            byte g = (byte) dmxColor.getGreen();
            byte b = (byte) dmxColor.getBlue();


            // The bolt head uses 0 as its last numeric argument; every other panel uses 3.
            int aCount = currentPanel != null && panelId == currentPanel.panelID ? 0 : 3;

            byte[] byteArray = controller.formatNanoleafStreamingMessage(panelId, r, g, b, aCount, controller.getLegacyAuroraCompatibilityMode());
            bytes = ArrayUtils.addAll(bytes, byteArray);

        }
        return bytes;
    }

    /**
     * One-shot effect: it builds a path of boltLength panels, plays it on a separate thread, and
     * stops the loop at once. Each later updateParameters call therefore starts a fresh bolt,
     * because stopEffectLoop left parameters null.
     */
    private void doStudio5xLoop(final NanoleafEffectsParameters parameters) {
        int maxPanel = controller.panelsForWaves.size() - 1;
        int firstPanel = MBLightService.getRandom(0, maxPanel);
        if (firstPanel < controller.panelsForWaves.size() && parameters != null) {
            NanoleafPanel starPanel = controller.panelsForWaves.get(firstPanel);
            SparseArray<ArrayList<NanoleafPanel>> adjacentPanels = controller.adjacentPanelNodes;
            // Unboxed, so boltLength must be non-null.
            int boltLength = parameters.getBoltLength();
            // The path length is capped at one less than the panel count. Example: 8 panels and
            // boltLength 12 give a path of at most 7.
            ArrayList<NanoleafPanel> pathPanels = getLightningPath(starPanel, adjacentPanels, boltLength > controller.panelsForWaves.size() - 1 ? controller.panelsForWaves.size() - 1 : boltLength, controller.getModel());
            if (shouldAbortEffect()) return;
            // The bolt thread does not check shouldAbortEffect, so it always plays to the end,
            // even after the play thread has stopped.
            Runnable playThread = new Runnable() {
                @Override
                public void run() {
                    int timeSlice = 20;
                    HSBColor color = parameters.getColors().get(0);
                    if (color.random) {
                        NanoleafHelpers.pickNewRandomColorForIndex(0);
                        color = NanoleafHelpers.getRandomColors().get(0);
                    }
                    ArrayList<NanoleafPanel> fadeList = new ArrayList<>();
                    // Each 20 ms frame adds the next path panel and resends every panel lit so
                    // far, so the bolt grows from its start.
                    for (NanoleafPanel path : pathPanels) {
                        fadeList.add(path);

                        byte[] frame = createStudio5xFrame(color, fadeList, 1);
                        if (frame.length > 0) {
                            controller.sendPacket(frame);
                        }
                        try {
                            Thread.sleep(timeSlice);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Holds the full bolt for 100 ms, then fades every bolt panel off using
                    // transitionLength, which must be non-null.
                    try {
                        Thread.sleep(5 * timeSlice);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    byte[] frame = createFadeOffFrame(fadeList, parameters.getTransitionLength());
                    if (frame.length > 0) {
                        controller.sendPacket(frame);
                    }
                }
            };
            new Thread(playThread).start();
            stopEffectLoop();
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Encodes only the panels in panelsOn that are also in panelsForWaves, in panelsForWaves
     * order, at full combined brightness. The header is built afterwards from panelsOn.size() and
     * placed in front.
     */
    private byte[] createStudio5xFrame(HSBColor color, ArrayList<NanoleafPanel> panelsOn, int aCount) {
        ArrayList<NanoleafPanel> panelList = controller.panelsForWaves;

        byte[] bytes = new byte[0];

        final String model = controller.getModel();
        float masterBrightness = application.getLightService().getMasterBrightness();
        masterBrightness *= controller.deviceBrightness;

        for (int i = 0; i < panelList.size(); i++) {
            NanoleafPanel currentPanelLoop = panelList.get(i);
            int panelId = (int) currentPanelLoop.panelID;

            if (panelsOn.contains(currentPanelLoop)) {
                float brite = masterBrightness;
                RGBColor dmxColor = NanoleafHelpers.getRGBColor(color, controller.deviceBrightness, brite, -1);
                byte r = (byte) dmxColor.getRed();
                byte g = (byte) dmxColor.getGreen();
                byte b = (byte) dmxColor.getBlue();

                byte[] byteArray = controller.formatNanoleafStreamingMessage(panelId, r, g, b, (byte) aCount, controller.getLegacyAuroraCompatibilityMode());
                bytes = ArrayUtils.addAll(bytes, byteArray);
            }
        }
        boolean fullPayload = model.equals(NanoleafController.linesModel) ? false : true;
        byte[] payload = NanoleafHelpers.getNumPanelsBytes(panelsOn.size(), controller.getLegacyAuroraCompatibilityMode(), model, fullPayload);
        bytes = ArrayUtils.addAll(payload, bytes);
        return bytes;
    }

    /**
     * Same layout as createStudio5xFrame, but every listed panel goes to off at zero brightness,
     * with the given transition value instead of a fixed one.
     */
    private byte[] createFadeOffFrame(ArrayList<NanoleafPanel> panelsOn, int aCount) {
        ArrayList<NanoleafPanel> panelList = controller.panelsForWaves;

        byte[] bytes = new byte[0];

        final String model = controller.getModel();
        for (int i = 0; i < panelList.size(); i++) {
            NanoleafPanel currentPanelLoop = panelList.get(i);

            if (panelsOn.contains(currentPanelLoop)) {
                int panelId = (int) currentPanelLoop.panelID;
                RGBColor dmxColor = NanoleafHelpers.getRGBColor(HSBColor.getHsbOff(), controller.deviceBrightness, 0.0f, -1);
                byte r = (byte) dmxColor.getRed();
                byte g = (byte) dmxColor.getGreen();
                byte b = (byte) dmxColor.getBlue();

                byte[] byteArray = controller.formatNanoleafStreamingMessage(panelId, r, g, b, aCount, controller.getLegacyAuroraCompatibilityMode());
                bytes = ArrayUtils.addAll(bytes, byteArray);
            }
        }
        boolean fullPayload = model.equals(NanoleafController.linesModel) ? false : true;

        byte[] payload = NanoleafHelpers.getNumPanelsBytes(panelsOn.size(), controller.getLegacyAuroraCompatibilityMode(), model, fullPayload);
        bytes = ArrayUtils.addAll(payload, bytes);
        return bytes;

    }

    /**
     * Breadth-first rings around the seed: stage 0 holds the seed, and stage i holds the
     * neighbours of stage i-1 not yet in an earlier stage. There are max(radius, 1) stages, and a
     * stage is empty once no new panels remain. Example: panels A-B-C-D in a line, seed B, radius
     * 3 gives [B], [A, C], [D].
     */
    private PulseStages getPulseStages(NanoleafPanel seed, SparseArray<ArrayList<NanoleafPanel>> adjacencyMatrix, int radius) {
        ArrayList<ArrayList<NanoleafPanel>> stages = new ArrayList<>();
        ArrayList<NanoleafPanel> allPanels = new ArrayList<>();
        stages.add(new ArrayList<>(Collections.singletonList(seed)));
        allPanels.add(seed);
        for (int i = 1; i < radius; i++) {
            ArrayList<NanoleafPanel> nextStage = new ArrayList<>();
            for (NanoleafPanel currentPanel : stages.get(i - 1)) {
                ArrayList<NanoleafPanel> candidateNodes = adjacencyMatrix.get(currentPanel.panelID);
                if (candidateNodes != null) {
                    // Shuffles the shared adjacency list in place so the order inside a ring
                    // varies from pulse to pulse.
                    Collections.shuffle(candidateNodes);
                    for (NanoleafPanel candidate : candidateNodes) {
                        if (!allPanels.contains(candidate)) {
                            nextStage.add(candidate);
                            allPanels.add(candidate);
                        }
                    }
                }
            }
            stages.add(nextStage);
        }
        return new PulseStages(stages, allPanels);
    }

    /**
     * One-shot ring pulse from a start panel: it lights one ring more every 20 ms, holds 50 ms,
     * then fades every touched panel off, and stops the loop as doStudio5xLoop does.
     */
    private void doStudioPulseLoop(final NanoleafEffectsParameters parameters) {
        int starPanelIndex;

        // combo is unboxed here, so it must be non-null. A new start panel is drawn when combo is
        // a multiple of 4 or none is stored. Example: combos 4, 5, 6, 7 share one start and 8
        // draws a new one.
        if (parameters.getCombo() % 4 == 0 || lastRandomPanel == null) {
            starPanelIndex = MBLightService.getRandom(0, controller.panelsForWaves.size() - 1);
        } else {
            starPanelIndex = lastRandomPanel;
        }
        lastRandomPanel = starPanelIndex;

        if (starPanelIndex < controller.panelsForWaves.size()) {
            NanoleafPanel starPanel = controller.panelsForWaves.get(starPanelIndex);
            SparseArray<ArrayList<NanoleafPanel>> adjacentPanels = controller.adjacentPanelNodes;
            // boltLength serves as the ring count and must be non-null.
            final int radius = parameters.getBoltLength();
            PulseStages pulseStages = getPulseStages(starPanel, adjacentPanels, radius);
            final ArrayList<ArrayList<NanoleafPanel>> stages = pulseStages.getStages();
            final ArrayList<NanoleafPanel> panelsOn = pulseStages.getAddedPanels();
            if (shouldAbortEffect()) return;
            Runnable playThread = new Runnable() {
                @Override
                public void run() {
                    int timeSlice = 20;
                    HSBColor color = parameters.getColors().get(0);
                    // A random color is taken from the palette at index combo when the palette is
                    // long enough. Otherwise the stored color is used as it is.
                    if (color.random) {
                        Integer combo = parameters.getCombo();
                        ArrayList<HSBColor> randomColors = NanoleafHelpers.getRandomColors();
                        if (combo != null && randomColors != null && randomColors.size() > combo) {
                            color = randomColors.get(combo);
                        }
                    }
                    for (int i = 0; i < radius; i++) {
                        byte[] frame = createStudioPulseFrame(color, stages, radius, i, 1);
                        if (frame.length > 0) {
                            controller.sendPacket(frame);
                        }
                        try {
                            Thread.sleep(timeSlice);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // Integer math: 20 * 5 / 2 gives a 50 ms hold before the fade.
                        Thread.sleep(timeSlice * 5 / 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    byte[] frame = createFadeOffFrame(panelsOn, parameters.getTransitionLength());
                    if (frame.length > 0) {
                        controller.sendPacket(frame);
                    }
                }
            };
            new Thread(playThread).start();
            stopEffectLoop();
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Encodes the panels of stages 0 through stageDepth. The newest ring is at full brightness,
     * and each older ring loses 0.75/totalStages. Example: 4 stages at depth 3 give stage 3 full
     * and stage 0 1 - 3*0.1875 = 0.4375. Rings never share a panel, so each panel gets one
     * message, and the header counts them.
     */
    private byte[] createStudioPulseFrame(HSBColor color, ArrayList<ArrayList<NanoleafPanel>> pulseStages, int totalStages, int stageDepth, int aCount) {
        ArrayList<NanoleafPanel> panelList = controller.panelsForWaves;

        byte[] bytes = new byte[0];

        final String model = controller.getModel();

        float masterBrightness = application.getLightService().getMasterBrightness();
        masterBrightness *= controller.deviceBrightness;

        int panelsTouched = 0;

        for (int panelIndex = 0; panelIndex < panelList.size(); panelIndex++) {
            NanoleafPanel currentPanel = panelList.get(panelIndex);
            int panelId = (int) currentPanel.panelID;
            for (int i = 0; i <= stageDepth; i++) {
                if (pulseStages.get(i).contains(currentPanel)) {
                    // older stages are dimmer
                    float fade = 0.75f / (float) totalStages;
                    RGBColor dmxColor = NanoleafHelpers.getRGBColor(color, controller.deviceBrightness, (1.0f - ((stageDepth - i) * fade)) * masterBrightness, -1);
                    byte r = (byte) dmxColor.getRed();
                    byte g = (byte) dmxColor.getGreen();
                    byte b = (byte) dmxColor.getBlue();
                    byte[] byteArray = controller.formatNanoleafStreamingMessage(panelId, r, g, b, aCount, controller.getLegacyAuroraCompatibilityMode());
                    bytes = ArrayUtils.addAll(bytes, byteArray);
                    panelsTouched++;
                }
            }
        }
        boolean fullPayload = model.equals(NanoleafController.linesModel) ? false : true;

        byte[] payload = NanoleafHelpers.getNumPanelsBytes(panelsTouched, controller.getLegacyAuroraCompatibilityMode(), model, fullPayload);

        bytes = ArrayUtils.addAll(payload, bytes);
        return bytes;
    }

    /**
     * Spins the colors around the panel centre, one frame per 100 ms. It runs only while runCount
     * is null; with a runCount the loop body never runs and the loop stops without sending a
     * frame.
     */
    private void doRotationLoop(NanoleafEffectsParameters parameters) {
        final ArrayList<NanoleafController.NanoleafDistanceAngleInfo> panelList = controller.sortPanelsForRotation(controller.panelsForIteration);
        if (panelList.size() > 0) {

            Integer runCount = parameters.getRunCount();
            PlayService playService = application.getPlayService();
            int timeSlice = 100;
            playService.estimateFadeTime(4);
            double hueOffset = 0.0;
            int gradientOffset = 0;

            while (runCount == null) {
                if (shouldAbortEffect()) return;
                double step = playService.estimateFadeTime(1);
                ArrayList<HSBColor> colors = parameters.getColors();

                Double albumArtDegrees = parameters.getActiveDegrees();
                // Limits the lit band to 45 degrees on each side of a slice centre.
                if (albumArtDegrees != null && albumArtDegrees > 45.0) {
                    albumArtDegrees = 45.0;
                }
                byte[] frame = createRotationFrame(colors, hueOffset, gradientOffset, panelList, albumArtDegrees);
                if (frame.length > 0) {
                    controller.sendPacket(frame);
                }

                try {
                    Thread.sleep((long) (timeSlice));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Rotates by 360/step/100 degrees per frame. Example: a fade estimate of 0.5 gives
                // 7.2 degrees per frame.
                hueOffset -= 360.0 / step / timeSlice;
                // Moves the random-color hue gradient back 6 degrees per frame, wrapped by trueMod
                // with 360.
                gradientOffset = NanoleafHelpers.trueMod(gradientOffset - 6, 360);

            }
            if (runCount != null) {
                stopEffectLoop();
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits the circle into equal slices, one per color. Each panel's angle plus hueOffset,
     * brought back into the circle, picks the slice and so the color. Example: 3 colors give
     * 120-degree slices, and slice 1 covers 120 to 240 degrees. An empty color list encodes no
     * panels.
     */
    private byte[] createRotationFrame(ArrayList<HSBColor> colors, double hueOffset, int gradientOffset, final ArrayList<NanoleafController.NanoleafDistanceAngleInfo> panelList, Double albumArtDegrees) {

        int numPanels = panelList.size();
        final String model = controller.getModel();


        byte[] bytes = NanoleafHelpers.getNumPanelsBytes(numPanels, controller.getLegacyAuroraCompatibilityMode(), model);
        float masterBrightness = application.getLightService().getMasterBrightness();
        int numberOfColors = colors.size();
        double beginningAngle = 0.0;
        double halfSlice;
        double finishingAngle;
        double interval = 360.0 / numberOfColors;


        for (int i = 0; i < colors.size(); i++) {
            beginningAngle = i * interval;
            halfSlice = interval / 2.0;
            halfSlice += beginningAngle;
            finishingAngle = beginningAngle + interval;

            for (int panelIndex = 0; panelIndex < numPanels; panelIndex++) {
                NanoleafPanel panel = panelList.get(panelIndex).panel;
                Double angle = panelList.get(panelIndex).angle;
                int panelID = (int) panel.panelID;
                double hsbDegree = NanoleafHelpers.simplifyAngle(hueOffset + angle);
                if (hsbDegree >= beginningAngle && hsbDegree <= finishingAngle) {
                    HSBColor color = colors.get(i);

                    // A random color becomes a full-saturation hue from the panel's own angle plus
                    // gradientOffset, so the panels show a rotating rainbow.
                    if (color.random) {
                        double hueRandom = NanoleafHelpers.simplifyAngle(angle + gradientOffset);
                        color = new HSBColor((int) hueRandom, 0xFFFF, 0xFFFF);
                    } else if (albumArtDegrees != null) {
                        double far = halfSlice - albumArtDegrees;
                        double near = halfSlice + albumArtDegrees;
                        if (!(hsbDegree > far && hsbDegree < near)) {
                            color = HSBColor.getHsbOff();
                        }
                    }
                    RGBColor dmxColor = NanoleafHelpers.getRGBColor(color, controller.deviceBrightness, masterBrightness, -1);
                    byte r = (byte) dmxColor.getRed();
                    byte g = (byte) dmxColor.getGreen();
                    byte b = (byte) dmxColor.getBlue();
                    byte[] byteArray = controller.formatNanoleafStreamingMessage(panelID, r, g, b, 2, controller.getLegacyAuroraCompatibilityMode());
                    bytes = ArrayUtils.addAll(bytes, byteArray);
                }
            }
        }
        return bytes;

    }

    /**
     * Fades all panels to the first two colors in turn, one estimated fade each. A finite run
     * makes runCount+1 fades, then stops. The only difference from doZoutLoop is the last flag
     * passed to fadePanelsTo.
     */
    private void doZinLoop(NanoleafEffectsParameters parameters) {
        if (controller.panelsForIteration.size() > 0) {
            PlayService playService = application.getPlayService();
            Integer runCount = parameters.getRunCount();
            int counter = 0;
            while (runCount == null || counter <= runCount) {
                if (shouldAbortEffect()) return;
                HSBColor color = parameters.getColors().get(counter % 2);
                if (color.random) {
                    color = NanoleafHelpers.getConcurrentRandom(counter);
                }
                double hue = 0;
                controller.fadePanelsTo(color, hue, 2.0, 0.4f, true, true);
                counter++;
                int timeSlice = (int) (playService.estimateFadeTime(2) * 1000);
                while (timeSlice > 0) {
                    if (shouldAbortEffect()) return;
                    if (timeSlice < 10) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        timeSlice = 0;
                        continue;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    timeSlice -= 10;
                }
            }
            stopEffectLoop();
        } else {
            XLog.tag(TAG).d("No panels detected");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same schedule as doZinLoop, passing false as the last flag to fadePanelsTo.
     */
    private void doZoutLoop(NanoleafEffectsParameters parameters) {
        if (controller.panelsForIteration.size() > 0) {
            PlayService playService = application.getPlayService();
            Integer runCount = parameters.getRunCount();
            int counter = 0;
            while (runCount == null || counter <= runCount) {
                if (shouldAbortEffect()) return;
                HSBColor color = parameters.getColors().get(counter % 2);
                if (color.random) {
                    color = NanoleafHelpers.getConcurrentRandom(counter);
                }
                double hue = 0;
                controller.fadePanelsTo(color, hue, 2.0, 0.4f, true, false);
                counter++;
                int timeSlice = (int) (playService.estimateFadeTime(2) * 1000);
                while (timeSlice > 0) {
                    if (shouldAbortEffect()) return;
                    if (timeSlice < 10) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        timeSlice = 0;
                        continue;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    timeSlice -= 10;
                }

            }
            stopEffectLoop();
        } else {
            XLog.tag(TAG).d("No panels detected");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bounces a ball of pongRadius across the panel bounds every 50 ms. It needs two panels
     * because the start position uses panel 0's x and panel 1's y. It runs only while runCount is
     * null; a finite runCount stops the loop without a frame.
     */
    private void doPongLoop(NanoleafEffectsParameters parameters) {
        ArrayList<NanoleafPanel> panelList = controller.panelsForIteration;
        if (panelList.size() >= 2) {
            Integer runCount = parameters.getRunCount();
            // Bounds are read once per run, so a layout change takes effect at the next start.
            int xMax = controller.getXMax();
            int xMin = controller.getXMin();
            int yMax = controller.getYMax();
            int yMin = controller.getYMin();
            while (runCount == null) {
                if (shouldAbortEffect()) return;
                if (lastPongX == null || lastPongY == null) {
                    lastPongX = panelList.get(0).x;
                    lastPongY = panelList.get(1).y;
                }

                int x = lastPongX;
                int y = lastPongY;
                x += xInterval;
                y += yInterval;
                // On crossing an edge the ball is clamped to it, its step reverses, and a random
                // color is redrawn. Example: xMax 500 and x 495 + 13 = 508 give x 500 and step
                // -13. X bounces change color 0 and Y bounces change color 1.
                if (x > xMax) {
                    xInterval *= -1;
                    x = xMax;
                    NanoleafHelpers.pickNewRandomColorForIndex(0);
                } else if (x < xMin) {
                    xInterval *= -1;
                    x = xMin;
                    NanoleafHelpers.pickNewRandomColorForIndex(0);
                }
                if (y > yMax) {
                    yInterval *= -1;
                    y = yMax;
                    NanoleafHelpers.pickNewRandomColorForIndex(1);
                } else if (y < yMin) {
                    yInterval *= -1;
                    y = yMin;
                    NanoleafHelpers.pickNewRandomColorForIndex(1);
                }
                lastPongX = x;
                lastPongY = y;

                byte[] frame = createPongFrame(parameters.getColors(), panelList, x, y);
                controller.sendPacket(frame);
                long timeSlice = 50;
                try {
                    Thread.sleep(timeSlice);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            stopEffectLoop();
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Colors every panel with the ball color when it lies within pongRadius of (x, y), and with
     * the background color otherwise. Random colors come from the shared palette, so a bounce's
     * new random color shows at once.
     */
    private byte[] createPongFrame(final ArrayList<HSBColor> colors, final ArrayList<NanoleafPanel> panelList, int x, int y) {

        final String model = controller.getModel();
        byte[] bytes;
        int numPanels = panelList.size();
        bytes = NanoleafHelpers.getNumPanelsBytes(numPanels, controller.getLegacyAuroraCompatibilityMode(), model);
        float masterBrightness = application.getLightService().getMasterBrightness();

        HSBColor ballColor = colors.get(0);
        if (ballColor.random) {
            ballColor = NanoleafHelpers.getRandomColors().get(0);
        }
        HSBColor backgroundColor = colors.get(1);
        if (backgroundColor.random) {
            backgroundColor = NanoleafHelpers.getRandomColors().get(1);
        }

        for (int i = 0; i < panelList.size(); i++) {
            NanoleafPanel panel = panelList.get(i);
            int panelId = (int) panel.panelID;
            int panelX = panel.x;
            int panelY = panel.y;
            boolean inCircle = isPointInCircle(panelX, panelY, this.pongRadius, x, y);
            HSBColor finalColor = inCircle ? ballColor : backgroundColor;

            RGBColor dmxColor = NanoleafHelpers.getRGBColor(finalColor, controller.deviceBrightness, masterBrightness, null);
            byte r = (byte) dmxColor.getRed();
            byte g = (byte) dmxColor.getGreen();
            byte b = (byte) dmxColor.getBlue();
            byte[] byteArray = controller.formatNanoleafStreamingMessage(panelId, r, g, b, 2, controller.getLegacyAuroraCompatibilityMode());
            bytes = ArrayUtils.addAll(bytes, byteArray);
        }
        return bytes;
    }

    /**
     * A cheap square check first, then squared distances, so no square root is needed. Example:
     * radius 60 and offset (30, 40) give 2500 ≤ 3600, inside; offset (50, 50) is in the square but
     * 5000 > 3600, outside.
     */
    private boolean isPointInCircle(double cx, double cy, double radius, double testX, double testY) {
        boolean inSquare = isInRectangle(cx, cy, radius, testX, testY);
        if (inSquare) {
            double diffX = cx - testX;
            double diffY = cy - testY;
            double distance = (diffX * diffX + diffY * diffY);
            if (distance <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a rain frame every 50 ms. Direction is read on each frame, and exactly 0 switches to
     * scattershot mode. It runs only while runCount is null, otherwise it stops at once.
     */
    private void doRainfallLoop(NanoleafEffectsParameters parameters) {
        ArrayList<NanoleafPanel> panelList = controller.panelsForIteration;
        if (panelList.size() > 0) {
            application.getPlayService();
            Integer runCount = parameters.getRunCount();
            int i = 0;
            while (runCount == null) {
                if (shouldAbortEffect()) return;
                ArrayList<HSBColor> colors = parameters.getColors();
                double direction = parameters.getWaveDirection();
                byte[] frame = createRainFrame(colors, panelList, i, direction, direction == 0.0);
                controller.sendPacket(frame);
                i++;
                long timeSlice = 50;
                try {
                    Thread.sleep(timeSlice);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            stopEffectLoop();
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves, spawns and retires drops in the shared rain state, then colors each panel by whether
     * it lies inside any drop. Synchronized so two calls cannot change the drop lists at the same
     * time.
     */
    private synchronized byte[] createRainFrame(final ArrayList<HSBColor> colors, final ArrayList<NanoleafPanel> panelList, int cycle, double direction, boolean scattershot) {

        final String model = controller.getModel();
        byte[] bytes;
        int numPanels = panelList.size();
        bytes = NanoleafHelpers.getNumPanelsBytes(numPanels, controller.getLegacyAuroraCompatibilityMode(), model);
        float masterBrightness = application.getLightService().getMasterBrightness();
        HSBColor rainColor;
        HSBColor backgroundColor;
        // Every 100th frame, starting with frame 0, two new random colors are drawn, so random
        // rain changes color about every 5 seconds.
        if (cycle % 100 == 0) {
            NanoleafHelpers.pickNewRandomColors(2);
        }

        rainColor = colors.get(0);
        if (rainColor.random) {
            ArrayList<HSBColor> randomColors = NanoleafHelpers.getRandomColors();
            rainColor = randomColors.get(0);
        }
        backgroundColor = colors.get(1);
        if (backgroundColor.random) {
            ArrayList<HSBColor> randomColors = NanoleafHelpers.getRandomColors();
            backgroundColor = randomColors.get(1);
        }

        if (scattershot) {
            this.rainCreationRate = 25;
            this.rainSpeed = 7;
        }
        // get edges
        int rotationOffset = controller.getGlobalRotation();
        int xMax = controller.getXMax();
        int xMin = controller.getXMin();
        int yMax = controller.getYMax();
        int yMin = controller.getYMin();
        int direction2 = this.rainSpeed;

        // Adds the controller's global rotation, then brings the angle back into the circle before
        // the quadrant is chosen.
        direction = NanoleafHelpers.simplifyAngle(rotationOffset + direction);
        // compareAngle >= 0 means direction is at least 45, so the test further down, compareAngle
        // >= 0 with direction < 135, selects the range from 45 to under 135 degrees.
        int compareAngle = direction > 45.0 ? 1 : direction == 45 ? 0 : -1;
        // columns run along x when the rain falls vertically, along y otherwise
        int maxEdge;
        int minEdge;
        // From 45 to under 135 and from 225 to under 315 the drops move along y, so columns are
        // laid out along x; in the other two ranges the roles swap.
        if ((compareAngle >= 0 && direction < 135.0) || (direction >= 225.0 && direction < 315.0)) {
            maxEdge = xMax;
            minEdge = xMin;
        } else {
            maxEdge = yMax;
            minEdge = yMin;
        }

        maxColumns = ((maxEdge - minEdge) / 100) + 1;


        // Generate new points on the minimum boundary
        if (cycle % rainCreationRate == 0) {
            int max = maxEdge / 100;
            int min = minEdge / 100;
            int index = (int) NanoleafHelpers.getUniqueRandoms(1, min, max).get(0);
            // Draws again while the column is taken or out of range, but gives up once every
            // column is taken, in which case the drop may share a column.
            while ((lastRainColumns.contains(index) || index < min || index > max) && lastRainColumns.size() < max - min + 1) {
                index = (int) NanoleafHelpers.getUniqueRandoms(1, min, max).get(0);
            }
            if (!lastRainColumns.contains(index)) {
                lastRainColumns.add(index);
            }
            // Start edge by direction: from 45 to under 135 the top (yMin), then xMax, then yMax,
            // and otherwise xMin.
            if ((compareAngle >= 0 && direction < 135.0)) {
                Point topPoint = new Point(index * 100, yMin);
                rainPositions.add(topPoint);
            } else if (direction >= 135.0 && direction < 225.0) {
                Point bottomPoint = new Point(xMax, index * 100);
                rainPositions.add(bottomPoint);
            } else if (direction >= 225.0 && direction < 315.0) {
                Point leftPoint = new Point(index * 100, yMax);
                rainPositions.add(leftPoint);
            } else {
                Point leftPoint = new Point(xMin, index * 100);
                rainPositions.add(leftPoint);
            }
        }
        // From 135 to under 315 degrees the drops move toward smaller coordinates.
        if (direction >= 135.0 && direction < 315.0) {
            direction2 *= -1;
        }
        ArrayList<Point> clone = new ArrayList<>();

        // Moves each drop by the speed and keeps it while it is still within rainRadius past the
        // far edge. A drop that leaves frees its column, found as its coordinate divided by 100,
        // matching how it was spawned.
        for (int i = 0; i < rainPositions.size(); i++) {
            Point drop = rainPositions.get(i);


            int x = drop.x;
            int y = drop.y;
            if ((compareAngle >= 0 && direction < 135.0) || (direction >= 225.0 && direction < 315.0)) {
                y += direction2;
                if (compareAngle >= 0 && direction < 135) {
                    if (y < yMax + rainRadius) {
                        clone.add(new Point(x, y));
                    } else {
                        int column = x / 100;
                        int columnIndex = lastRainColumns.indexOf(column);
                        if (columnIndex >= 0) {
                            lastRainColumns.remove(columnIndex);
                        }
                    }
                } else {
                    if (y > yMin - rainRadius) {
                        clone.add(new Point(x, y));
                    } else {
                        int column = x / 100;
                        int columnIndex = lastRainColumns.indexOf(column);
                        if (columnIndex >= 0) {
                            lastRainColumns.remove(columnIndex);
                        }

                    }
                }
            } else {
                x += direction2;
                if (direction >= 135.0 && direction < 225.0) {
                    if (x > xMin - rainRadius) {
                        clone.add(new Point(x, y));
                    } else {
                        int column = y / 100;
                        int columnIndex = lastRainColumns.indexOf(column);
                        if (columnIndex >= 0) {
                            lastRainColumns.remove(columnIndex);
                        }

                    }
                } else {
                    if (x < xMax + rainRadius) {
                        clone.add(new Point(x, y));
                    } else {
                        int column = y / 100;
                        int columnIndex = lastRainColumns.indexOf(column);
                        if (columnIndex >= 0) {
                            lastRainColumns.remove(columnIndex);
                        }
                    }
                }
            }

        }
        // Replaced rather than edited in place, so the removals above never shift indices during
        // the loop.
        rainPositions = clone;
        for (int i = 0; i < numPanels; i++) {
            // Panels in a drop use 2 and the rain color. Background panels use 10, or 30 in
            // scattershot mode.
            byte aCount = 10;
            NanoleafPanel panel = panelList.get(i);
            int panelId = (int) panel.panelID;
            int x = (int) panel.x;
            int y = (int) panel.y;
            boolean inRain = false;
            HSBColor finalColor = backgroundColor;

            for (Point circle : rainPositions) {
                if (isPointInCircle(x, y, this.rainRadius, circle.x, circle.y)) {
                    inRain = true;
                    break;
                }
            }
            if (inRain) {
                finalColor = rainColor;
                aCount = 2;
            } else if (scattershot) {
                finalColor = backgroundColor;
                aCount = 30;
            }
            RGBColor dmxColor = NanoleafHelpers.getRGBColor(finalColor, controller.deviceBrightness, masterBrightness, null);
            byte r = (byte) dmxColor.getRed();
            byte g = (byte) dmxColor.getGreen();
            byte b = (byte) dmxColor.getBlue();

            byte[] byteArray = controller.formatNanoleafStreamingMessage(panelId, r, g, b, aCount, controller.getLegacyAuroraCompatibilityMode());
            bytes = ArrayUtils.addAll(bytes, byteArray);
        }
        return bytes;
    }

    /**
     * Colors panels from a sampled perlin noise field whose sample window drifts over time, every
     * 100 ms. PERLIN uses wider drift and coarser sampling with hard color steps; NORTHERNLIGHTS
     * blends neighbouring colors. It runs only while runCount is null.
     */
    private void doNorthernLightsLoop(NanoleafEffectsParameters parameters, boolean isPerlin) {
        ArrayList<NanoleafController.NanoleafDistanceAngleInfo> panelList = controller.sortPanelsForRotation(controller.panelsForIteration);

        if (panelList.size() > 0) {
            application.getPlayService();
            Integer runCount = parameters.getRunCount();
            int timeSlice = 100;
            double hueOffset = 0.0;
            int gradientOffset = 0;

            while (runCount == null) {
                if (shouldAbortEffect()) return;
                ArrayList<HSBColor> colors = parameters.getColors();
                if (isPerlin) {
                    this.perlinOffsetDistance = 100.0;
                    this.panelScale = 0.04;
                } else {
                    this.perlinOffsetDistance = 70.0;
                    this.panelScale = 0.02;
                }


                byte[] frame = createNorthernLightsFrame(colors, hueOffset, gradientOffset, panelList, isPerlin);
                // Skips frames identical to the last one sent. Since lastFrame survives restarts,
                // a first frame equal to the old last frame is not resent.
                if (lastFrame != null) {
                    if (!Arrays.equals(lastFrame, frame)) {
                        controller.sendPacket(frame);
                        lastFrame = frame;
                    }
                } else {
                    controller.sendPacket(frame);
                    lastFrame = frame;
                }
                try {
                    Thread.sleep(timeSlice);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // hueOffset drives the drift in getNanoleafPerlinValue, which repeats every π
                // radians. At 0.04 per frame that is about 78.5 frames (7.9 s); at 0.02, about
                // 15.7 s.
                if (isPerlin) {
                    hueOffset += 0.04;
                    gradientOffset += 6;
                    gradientOffset %= 360;
                } else {
                    hueOffset += 0.02;
                    gradientOffset += 6;
                    gradientOffset %= 360;
                }

            }
            stopEffectLoop();
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each panel's noise value from 0 to 1 onto a padded palette, picking one color (perlin)
     * or blending the two nearest (northern lights).
     */
    private synchronized byte[] createNorthernLightsFrame(ArrayList<HSBColor> colors, double hueOffset, int gradientOffset, ArrayList<NanoleafController.NanoleafDistanceAngleInfo> panelList, boolean isPerlin) {

        int numPanels = panelList.size();
        final String model = controller.getModel();

        byte[] bytes = NanoleafHelpers.getNumPanelsBytes(numPanels, controller.getLegacyAuroraCompatibilityMode(), model);
        float masterBrightness = application.getLightService().getMasterBrightness();
        ArrayList<HSBColor> perlinColors = new ArrayList<>();
        int numberOfColors = colors.size();
        // pad the palette with its end colors, or with off when there is only one color
        if (numberOfColors > 1) {
            perlinColors.add(colors.get(0));
        } else {
            perlinColors.add(HSBColor.getHsbOff());
        }
        // Examples: [A, B] becomes [A, A, B, B]; [A] becomes [off, A, off]; an empty list becomes
        // [off, off].
        perlinColors.addAll(colors);
        if (numberOfColors > 1) {
            perlinColors.add(colors.get(colors.size() - 1));
        } else {
            perlinColors.add(HSBColor.getHsbOff());
        }



        for (int i = 0; i < numPanels; i++) {
            NanoleafPanel panel = panelList.get(i).panel;
            int panelId = (int) panel.panelID;

            RGBColor dmxColor;
            byte r, g, b;
            float angle = getNanoleafPerlinValue(hueOffset, panel.x, panel.y);
            if (isPerlin) {
                // The value is below 1, so the index stays in range. Example: 0.6 with four
                // palette entries gives index 2.
                dmxColor = NanoleafHelpers.getRGBColor(perlinColors.get((int) (angle * perlinColors.size())), controller.deviceBrightness, masterBrightness, null);
                r = (byte) dmxColor.getRed();
                g = (byte) dmxColor.getGreen();
                b = (byte) dmxColor.getBlue();
            } else {

                // Scales onto the gaps between palette entries. Example: 0.5 with four entries
                // gives 1.5, so entries 1 and 2 blend half and half. Because the value is below 1,
                // the ceiling stays within the last index.
                angle *= (perlinColors.size() - 1);
                int first = (int) Math.floor(angle);
                int second = (int) Math.ceil(angle);
                HSBColor firstColor = perlinColors.get(first);
                HSBColor secondColor = perlinColors.get(second);
                float blender = 1 - (angle - (float) Math.floor(angle));
                HSBColor rgb = NanoleafHelpers.blendColors(firstColor, blender, secondColor, 1 - blender);
                dmxColor = NanoleafHelpers.getRGBColor(rgb, controller.deviceBrightness, masterBrightness, null);
                r = (byte) dmxColor.getRed();
                g = (byte) dmxColor.getGreen();
                b = (byte) dmxColor.getBlue();
            }

            byte[] byteArray = controller.formatNanoleafStreamingMessage(panelId, r, g, b, 2, controller.getLegacyAuroraCompatibilityMode());
            bytes = ArrayUtils.addAll(bytes, byteArray);
        }

        return bytes;

    }

    /**
     * Reads the shared perlin matrix at the panel position scaled by panelScale, centred on the
     * matrix middle and shifted by a drift that loops with offset. The computed indices must fall
     * inside the matrix, or get throws.
     */
    private float getNanoleafPerlinValue(double offset, double panelX, double panelY) {
        ArrayList<ArrayList<Float>> perlinMatrix = NanoleafHelpers.getPerlinMatrix();
        double matrixSize = perlinMatrix.size();
        // sqrt(cos²) is |cos(offset)|, and cos·sin is sin(2·offset)/2, so both drift terms repeat
        // every π.
        double xOffset = perlinOffsetDistance * Math.sqrt(Math.pow(Math.cos(offset), 2));
        double yOffset = perlinOffsetDistance * Math.cos(offset) * Math.sin(offset);

        // Example: a 256-row matrix with drift distance 100 at offset 0 samples row 100 + 128 +
        // 0.04·500 = 248 for a panel at x 500.
        float panelValue = perlinMatrix.get((int) (xOffset + matrixSize / 2 + panelScale * panelX)).get((int) (yOffset + matrixSize / 2 + panelScale * panelY));
        // Clamped into [0, 0.9999999] so callers multiplying by a palette size never reach an
        // index equal to the size.
        if (panelValue > 0.9999999f) {
            panelValue = 0.9999999f;
        }
        if (panelValue < 0) {
            panelValue = 0f;
        }
        return panelValue;

    }

    /**
     * Square of side 2·radius around the centre, edges included.
     */
    private boolean isInRectangle(double centerX, double centerY, double radius,
                                  double x, double y) {
        boolean inChecker = x >= centerX - radius && x <= centerX + radius &&
                y >= centerY - radius && y <= centerY + radius;
        return inChecker;
    }

    /**
     * Result of getPulseStages: the rings in order, plus a flat list of every panel added, which
     * is used for the final fade-off frame.
     */
    private static class PulseStages {
        ArrayList<ArrayList<NanoleafPanel>> stages;
        ArrayList<NanoleafPanel> addedPanels;

        PulseStages(ArrayList<ArrayList<NanoleafPanel>> stages, ArrayList<NanoleafPanel> addedPanels) {
            this.stages = stages;
            this.addedPanels = addedPanels;
        }

        public ArrayList<ArrayList<NanoleafPanel>> getStages() {
            return stages;
        }

        public ArrayList<NanoleafPanel> getAddedPanels() {
            return addedPanels;
        }

    }
}
