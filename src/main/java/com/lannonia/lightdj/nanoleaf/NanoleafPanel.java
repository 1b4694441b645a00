/*
 * Models one panel of a Nanoleaf layout: its ID, position, orientation and shape code, plus an odd
 * flag and a mod index computed by NanoleafHelpers.getOddAndModValues. Before that computation,
 * every constructor reduces the orientation with NanoleafHelpers.trueMod against 360.
 * isDisplayableShape reports whether a shape code is one of a fixed set of eleven.
 */
package com.lannonia.lightdj.nanoleaf;

import com.lannonia.lightdj.NanoleafHelpers;

import java.util.ArrayList;

public class NanoleafPanel {
    private static final String TAG = "NanoleafPanel";
    public Integer panelID = 0;
    public ArrayList<NanoleafPanel> nodeList;
    public Integer x = 0;
    public Integer y = 0;
    public Integer o = 0;
    public Integer shape = 0;
    public Boolean odd = false;
    /**
     * -1 is only the initial value; every constructor overwrites it with element 1 of the helper's
     * result.
     */
    public Integer modIndex = -1;

    /**
     * The only constructor that stores a node list; the others leave nodeList null.
     */
    NanoleafPanel(int _panelID, ArrayList<NanoleafPanel> _nodeList, Integer _x, Integer _y, Integer _orientation, Integer _shape, Integer _mod, boolean fromPanelLayout) {
        panelID = _panelID;
        nodeList = _nodeList;
        x = _x;
        y = _y;
        shape = _shape;
        o = NanoleafHelpers.trueMod(_orientation, 360);
        // The helper receives the reduced orientation o, not the raw argument. Element 0 equal to
        // 1 means odd, and any other value means not odd.
        int[] oddModList = NanoleafHelpers.getOddAndModValues(x, y, shape, o, _mod, fromPanelLayout);
        odd = oddModList[0] == 1;
        modIndex = oddModList[1];
    }

    NanoleafPanel(Integer _panelID, Integer _x, Integer _y, Integer _orientation, Integer _shape, Integer _mod, boolean fromPanelLayout) {
        panelID = _panelID;
        x = _x;
        y = _y;
        shape = _shape;
        o = NanoleafHelpers.trueMod(_orientation, 360);
        int[] oddModList = NanoleafHelpers.getOddAndModValues(x, y, shape, o, _mod, fromPanelLayout);
        odd = oddModList[0] == 1;
        modIndex = oddModList[1];
    }

    /**
     * Defaults fromPanelLayout to false.
     */
    NanoleafPanel(Integer _panelID, Integer _x, Integer _y, Integer _orientation, Integer _shape, Integer _mod) {
        this(_panelID, _x, _y, _orientation, _shape, _mod, false);
    }

    /**
     * The int argument is compared with boxed constants, which Java unboxes, so matching is by
     * value. Any code outside the eleven listed, such as 1 or 5, returns false.
     */
    static boolean isDisplayableShape(int shape) {
        final Integer RHYTHM_TYPE_CONTROLLER = 0;
        final Integer NAUTILUS_LIGHT = 2;
        final Integer NAUTILUS_SHAPES_ELEMENTS = 3;
        final Integer NAUTILUS_HEXAGONS_SECONDARY = 4;
        final Integer SHAPES_SHORT_CONTROLLER = 7;
        final Integer SHAPES_CORNER_PIECE = 8;
        final Integer FLOOR_LAMPS = 9;
        final Integer RHYTHM_RISING_POLE_ELEMENTS = 14;
        final Integer RHYTHM_TICKING_POLE_ELEMENTS = 15;
        final Integer SHAPES_HEXAGON = 17;
        final Integer SHAPES_TRIANGLE = 18;

        return shape == RHYTHM_TYPE_CONTROLLER ||
                shape == NAUTILUS_LIGHT ||
                shape == NAUTILUS_SHAPES_ELEMENTS ||
                shape == NAUTILUS_HEXAGONS_SECONDARY ||
                shape == SHAPES_SHORT_CONTROLLER ||
                shape == SHAPES_CORNER_PIECE ||
                shape == FLOOR_LAMPS ||
                shape == RHYTHM_RISING_POLE_ELEMENTS ||
                shape == RHYTHM_TICKING_POLE_ELEMENTS ||
                shape == SHAPES_HEXAGON ||
                shape == SHAPES_TRIANGLE;
    }
}
