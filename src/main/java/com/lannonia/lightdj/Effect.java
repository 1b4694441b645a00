/*
 * Holds one light effect's settings: its type, display name, image base, beat length, platform,
 * and either a primary/secondary color pair, a palette or a color list, plus a per-run instance id
 * and a skip flag. The color and palette getters prefer the palette returned by
 * Content.getActivePalette() over the stored values, unless the caller asks for raw data or the
 * type is America or Blackout. equals and hashCode compare only the stored name and colors or
 * palette, so instance ids are ignored; isEqualWithInstance adds that check. requestSkip sets a
 * flag that shouldStopRunning later consumes, halting Nanoleaf and Hue output through the
 * application's light service.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

public class Effect
{
    /**
     * Unknown is kept only when no constructor runs; every constructor overwrites it.
     */
    private EffectType type = EffectType.Unknown;
    private String effectName = "Unnamed";
    private String imageBase = "";
    private boolean fade = false;
    private boolean grow = false;
    /**
     * Zero means no instance has been assigned yet; getInstance replaces it with a random id on
     * first read.
     */
    private int instance = 0;
    private int beatCount = 32;
    /**
     * "All" is the platform value used whenever none is given; getPlatform also turns a null back
     * into it.
     */
    private String platform = "All";
    /**
     * Set by requestSkip and cleared by clearSkip or by shouldStopRunning when its clearSkip
     * argument is true.
     */
    private boolean requestSkip = false;
    private boolean legacyEnabled = true;
    /**
     * Non-null only for palette effects; isPaletteEffect, copyObject, equals and hashCode all
     * branch on it.
     */
    private Palette palette;

    private HSBColor primaryColor;
    private HSBColor secondaryColor;

    /**
     * Only the list constructor sets this, and only getColorList reads it; getColors and setColors
     * work on the primary and secondary fields instead.
     */
    private ArrayList<HSBColor> colors;


    /**
     * A null instance draws a random id from MBLightService.getRandom; the same rule is repeated
     * in every constructor, so the stored id is either the caller's or a fresh random one.
     */
    public Effect(EffectType type, String effectName, String imageBase, HSBColor pc, HSBColor sc, int beats, Integer instance)
    {
        this.type = type;
        this.effectName = effectName;
        this.imageBase = imageBase;
        this.primaryColor = pc;
        this.secondaryColor = sc;
        this.beatCount = beats;

        if(instance == null)
            this.instance = MBLightService.getRandom(1, Integer.MAX_VALUE);
        else
            this.instance = instance;
    }

    public Effect(EffectType type, String effectName, String imageBase, HSBColor pc, HSBColor sc, String platform, int beats, Integer instance)
    {
        this.type = type;
        this.effectName = effectName;
        this.imageBase = imageBase;
        this.primaryColor = pc;
        this.secondaryColor = sc;
        this.platform = platform;
        this.beatCount = beats;

        if(instance == null)
            this.instance = MBLightService.getRandom(1, Integer.MAX_VALUE);
        else
            this.instance = instance;
    }

    public Effect(EffectType type, String effectName, String imageBase, Palette palette, String platform, int beats, Integer instance)
    {
        this.type = type;
        this.effectName = effectName;
        this.imageBase = imageBase;
        this.palette = palette;
        this.platform = platform;
        this.beatCount = beats;

        if(instance == null)
            this.instance = MBLightService.getRandom(1, Integer.MAX_VALUE);
        else
            this.instance = instance;
    }

    public Effect(EffectType type, String effectName, String imageBase, ArrayList<HSBColor> colors, int beats, Integer instance)
    {
        this.type = type;
        this.effectName = effectName;
        this.imageBase = imageBase;
        this.colors = colors;
        this.beatCount = beats;

        if(instance == null)
            this.instance = MBLightService.getRandom(1, Integer.MAX_VALUE);
        else
            this.instance = instance;
    }


    /**
     * Draws a new random id, so an effect that was equal with instance to another one no longer
     * is.
     */
    public void setInstance()
    {
        instance = MBLightService.getRandom(1, Integer.MAX_VALUE);
    }

    public int getInstance()
    {
        if(instance == 0)
            setInstance();

        return instance;
    }

    public void setInstance(int instance)
    {
        this.instance = instance;
    }

    public EffectType getType()
    {
        return type;
    }

    public void setType(EffectType type)
    {
        this.type = type;
    }

    public boolean isPaletteEffect()
    {
        return palette != null;
    }

    public Palette getPalette()
    {
        return getPalette(false);
    }

    /**
     * With rawData false, a non-null active palette from Content wins, even for an effect built
     * with plain colors; pass true to read the stored palette, which may be null.
     */
    public Palette getPalette(boolean rawData)
    {
        if(!rawData)
        {
            Palette activePalette = Content.getActivePalette();

            if(activePalette != null)
                return activePalette;
        }

        return palette;
    }

    public void setPalette(Palette palette)
    {
        this.palette = palette;
    }

    public String getImageBase()
    {
        return imageBase;
    }


    public String getEffectName()
    {
        return effectName;
    }

    public HSBColor getPrimaryColor()
    {
        return getPrimaryColor(false);
    }

    /**
     * America and Blackout always keep their stored color. Otherwise, with an active palette [A,
     * B], a one-color effect gets A and a two-color effect gets B (A again if the palette has only
     * one entry). This pairs with getSecondaryColor, which returns A.
     */
    public HSBColor getPrimaryColor(boolean rawData)
    {
        if(   type == EffectType.America
                || type == EffectType.Blackout
                || rawData
                )
            return primaryColor;

        Palette activePalette = Content.getActivePalette();

        if(activePalette != null)
        {
            ArrayList<HSBColor> activeColors = activePalette.getColors();

            if(secondaryColor == null)
                return activeColors.get(0);
            else
            {
                if(activeColors.size() > 1)
                    return activeColors.get(1);
                else
                    return activeColors.get(0);
            }
        }

        return primaryColor;
    }

    public HSBColor getSecondaryColor()
    {
        return getSecondaryColor(false);
    }

    /**
     * Returns null for one-color effects and for America and Blackout, whatever rawData says, so
     * callers can treat null as "no second color".
     */
    public HSBColor getSecondaryColor(boolean rawData)
    {
        if( (secondaryColor == null)
                || (type == EffectType.America)
                || (type == EffectType.Blackout)
                )
            return null;

        if(rawData)
            return secondaryColor;

        Palette activePalette = Content.getActivePalette();

        if(activePalette != null)
        {
            ArrayList<HSBColor> activeColors = activePalette.getColors();

            // An empty active palette falls through to the stored secondary color.
            if(activeColors.size() > 0)
                return activeColors.get(0);
        }

        return secondaryColor;
    }

    /**
     * Any index other than 0, including negative ones, selects the secondary color.
     */
    public HSBColor getColorFromIndex(int index)
    {
        if(index == 0)
            return getPrimaryColor();
        else
            return getSecondaryColor();
    }

    public void setPrimaryColor(HSBColor color)
    {
        primaryColor = color;
    }

    public void setSecondaryColor(HSBColor color)
    {
        secondaryColor = color;
    }

    public void setColorFromIndex(HSBColor color, int index)
    {
        if(index == 0)
            setPrimaryColor(color);
        else
            setSecondaryColor(color);
    }

    public ArrayList<HSBColor> getColorList()
    {
        return colors;
    }


    public boolean getFade()
    {
        return fade;
    }


    public boolean getGrow()
    {
        return grow;
    }


    public void setFade(boolean fade)
    {
        this.fade = fade;
    }


    public void setGrow(boolean grow)
    {
        this.grow = grow;
    }


    /**
     * Converts a null platform, which the constructors accept, to "All" and stores it, so later
     * reads skip the check.
     */
    public String getPlatform()
    {
        if(platform == null)
            platform = "All";

        return platform;
    }

    // stop running

    public boolean shouldStopRunning()
    {
        return shouldStopRunning(true, false);
    }

    public boolean shouldStopRunning(boolean skipHue)
    {
        return shouldStopRunning(true, skipHue);
    }

    /**
     * When a skip is pending, this stops every Nanoleaf effect and, unless skipHue is true, every
     * Hue entertainment effect, then returns true. With clearSkip false the flag stays set, so the
     * next call stops the lights again. If the light service is null, nothing is stopped but the
     * result is still true.
     */
    public boolean shouldStopRunning(boolean clearSkip, boolean skipHue)
    {
        if(requestSkip)
        {
            if(clearSkip)
                clearSkip();

            MBLightService lightService = LightDJApplication.getInstance().getLightService();

            if(lightService != null)
            {
                lightService.getNanoleafConnectionManager().stopAllNanoleafEffects();

                if(!skipHue)
                    lightService.getHueController().stopAllEntertainmentEffects();
            }

            return true;
        }

        return false;
    }

    public void requestSkip()
    {
        requestSkip = true;
    }

    public void clearSkip()
    {
        requestSkip = false;
    }


    /**
     * Builds a fresh list in the order secondary, primary. For example, primary P with secondary S
     * gives [S, P], and primary alone gives [P]. setColors reads the same order back.
     */
    public ArrayList<HSBColor> getColors()
    {
        ArrayList<HSBColor> outColors = new ArrayList<HSBColor>();

        if(secondaryColor != null)
            outColors.add(secondaryColor);

        outColors.add(primaryColor);

        return outColors;
    }

    /**
     * A one-element list replaces only the primary color and leaves any secondary color in place.
     * A two-element list sets index 0 as secondary and index 1 as primary. Lists of any other size
     * change nothing.
     */
    public void setColors(ArrayList<HSBColor> colors)
    {
        if(colors.size() == 1)
            primaryColor = colors.get(0);
        else if(colors.size() == 2)
        {
            primaryColor = colors.get(1);
            secondaryColor = colors.get(0);
        }
    }

    public int getBeatCount()
    {
        return beatCount;
    }


    public void setBeatCount(int beatCount)
    {
        this.beatCount = beatCount;
    }


    /**
     * Smallest beat count each type supports. For example, Split returns 8 and Swirl returns 4;
     * any type not listed, such as Unknown or Tap, falls through to 16.
     */
    public int getMinBeatCount()
    {
        switch(type)
        {
            case BLScatterFade:
            case BLFadeCycle:
            case BLGrowCycle:
            case BLStrobeCycle:
            case BLScatterStrobe:
            case BLScatterGrow:
            case PaletteStrobe:
            case PaletteFill:
            case StrobeCycle:
            case PartyStrobe:
            case FadeCycle:
            case Fireworks:
            case FillCycle:
            case DoubleFill:
            case DoubleFillStrobe:
            case PaletteTrail:
            case TrueStrobe:
            case Blackout:
            case PaletteTrueStrobe:
            case Snake:
            case DoubleScatterStrobe:
            case ThreeStageStrobe:
            case ThreeStageFade:
            case FiveStageStrobe:
            case FiveStageFade:
            case ThreeStageFlare:
            case ThreeStageGlow:
            case ThreeStageFill:
            case FiveStageFlare:
            case FiveStageGlow:
            case FiveStageFill:
            case PalettePartyStrobe:
            case FillFromInside:
            case FillFromOutside:
            case DoubleStrobeCycle:
            case PaletteSplit:
            case ThreeStageStrobeMod:
            case ThreeStageFlareMod:
            case ThreeStageFadeMod:
            case RotatingHalfs:
            case TwoCorners:
            case BrtSinStrobe:
            case ScatterFill:
            case ScatterFade:
            case ScatterGrow:
            case BrtSinScatter:
            case SMStudioN1Pulse:
            case SMStudioN1Fill:
                return 1;

            case SoftStrobe:
            case Swagger:
            case Drip:
            case America:
            case GrowCycle:
            case PaletteDrip:
            case PaletteFlare:
            case SMStudioN2Pulse:
            case SMStudioN2Fill:
            case SMStudioN2PulseMulti:
                return 2;

            case Swirl:
            case Explode:
            case Blur:
            case Glow:
            case Flip:
            case CrossFade:
            case GrooveWave:
            case QuickFlash:
            case Ascent:
            case DoubleWave:
            case Impact:
            case Vortex:
            case TriPulse:
            case Highlight:
            case Lightning:
            case Trance:
            case Electro:
            case House:
            case Techno:
            case Dubstep:
            case DrumAndBass:
            case Rotation:
            case Confetti:
            case BeatWave:
            case Blooms:
            case Zin:
            case Zout:
            case DAndBStrobe:
            case DubstepStrobe:
            case HouseStrobe:
            case ElectroStrobe:
            case TechnoStrobe:
            case Scan:
            case Rivers:
            case Rainfall:
            case Pong:
            case FrontBack:
            case Circuit:
            case Cauldron:
            case DoSiDo:
            case DoubleDrip:
            case NorthernLights:
            case Sketch:
            case ScatterStrobe:
            case Perlin:
            case Popcorn:
            case PaletteGlow:
            case Beacon:
            case SMStudioN3Pulse:
            case SMStudioN3Fill:
            case SMStudioN3PulseMulti:
                return 4;

            case SMStudioN4Pulse:
            case SMStudioN4Fill:
            case SMStudioN4PulseMulti:
                return 6;

            case ThreeStrobeAndFade:
            case FlareAndBreak:
            case Split:
                return 8;

            case SMStudioN5Pulse:
            case SMStudioN5PulseMulti:
            case SMStudioN5Fill:
                return 10;

        }

        return 16;
    }

    /**
     * Only type, name, image base, platform, beat count and either the palette or the two colors
     * are carried over. Fade, grow, the skip flag and the color list go back to their defaults.
     * The instance id is kept when isInterchange is true and redrawn at random otherwise.
     */
    public Effect copyObject(boolean isInterchange)
    {
        Integer instanceToUse = isInterchange ? instance : null;

        if(palette != null)
            return new Effect(type, effectName, imageBase, palette, platform, beatCount, instanceToUse);
        else
            return new Effect(type, effectName, imageBase, primaryColor, secondaryColor, platform, beatCount, instanceToUse);
    }

    public boolean equals(Object o)
    {
        if(this == o)
            return true;

        if(!(o instanceof Effect))
            return false;

        Effect otherEffect = (Effect)o;

        // if this is a palette effect
        if( this.palette != null )
        {
            // if the other effect is a palette, raw data so we're not pulling random colors
            if( (otherEffect.getPalette(true) != null) )
            {
                boolean nameMatches = effectName.equals(otherEffect.getEffectName());
                boolean paletteMatches = palette.equals(otherEffect.getPalette(true));

                return nameMatches && paletteMatches;
            }
            // the other effect is not a palette, therefore certainly not equal
            else
                return false;
        }
        else
        {
            // Both colors are compared raw. The other effect's secondary field is read directly
            // because its getter would return null for America and Blackout.
            if ((secondaryColor != null) && (primaryColor != null))
            {
                boolean nameMatches = effectName.equals(otherEffect.getEffectName());
                boolean primaryMatches = primaryColor.equals(otherEffect.getPrimaryColor(true));
                boolean secondaryMatches = secondaryColor.equals(otherEffect.secondaryColor);

                return (nameMatches && primaryMatches && secondaryMatches);
            } else
            {
                if (primaryColor != null)
                {
                    boolean nameMatches = effectName.equals(otherEffect.getEffectName());
                    boolean primaryMatches = primaryColor.equals(otherEffect.getPrimaryColor(true));

                    // A one-color effect matches only another effect whose secondary color is also
                    // null. An effect with neither palette nor primary color equals nothing but
                    // itself.
                    return (nameMatches && primaryMatches && otherEffect.secondaryColor == null);
                }
            }
        }

        return false;
    }


    public boolean isEqualWithInstance(Object otherEffectObj)
    {
        if(!(otherEffectObj instanceof Effect))
            return false;

        Effect otherEffect = (Effect)otherEffectObj;
        // Calls equals first, so the name and colors or palette must match before the ids are
        // compared. getInstance on the other effect may assign it a random id if it had none.
        boolean baseEffectMatches = this.equals(otherEffectObj);
        boolean instanceMatches = (this.instance == otherEffect.getInstance());

        return baseEffectMatches && instanceMatches;
    }


    /**
     * Mixes the name with either the palette or whichever colors are non-null, each step being
     * hash = 37 * hash + part, to follow the same fields equals compares; type and instance are
     * left out.
     */
    public int hashCode()
    {
        int hash = 1;
        hash = 37 * hash + this.effectName.hashCode();

        if( this.palette != null )
            hash = 37 * hash + this.palette.hashCode();
        else
        {
            if (this.primaryColor != null)
                hash = 37 * hash + this.primaryColor.hashCode();

            if (this.secondaryColor != null)
                hash = 37 * hash + this.secondaryColor.hashCode();
        }

        return hash;
    }
}
