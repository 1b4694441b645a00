/*
 * Lists every light effect kind, each with a fixed integer code from 0 to 168 in declaration
 * order. getValue and fromValue convert between a constant and its code. getEffectEnum maps
 * human-readable names, covering only a subset of the constants, to their types.
 */
package com.lannonia.lightdj;

public enum EffectType
{
    VisualizerFirework(0),
    VisualizerFlash(1),
    VisualizerSplotch(2),
    VisualizerPulse(3),
    VisualizerSolid(4),
    VisualizerSwirl(5),
    VisualizerWave(6),
    MatrixCycle(7),
    MatrixFirework(8),
    MatrixPulse(9),
    MatrixFlash(10),
    MatrixSplotch(11),
    MatrixSolid(12),
    StrobeCycle(13),
    PartyStrobe(14),
    Swirl(15),
    GrowCycle(16),
    FadeCycle(17),
    Fireworks(18),
    Drip(19),
    Glow(20),
    Blur(21),
    Split(22),
    Flip(23),
    CrossFade(24),
    GrooveWave(25),
    FillCycle(26),
    SoftStrobe(27),
    QuickFlash(28),
    BigRoomWave(29),
    DoubleFill(30),
    Ascent(31),
    DoubleWave(32),
    Impact(33),
    Swagger(34),
    Vortex(35),
    Tap(36),
    TapFade(37),
    TapPulse(38),
    /**
     * Stop is also what fromValue returns for a code that matches no constant.
     */
    Stop(39),
    SceneMakerFirework(40),
    America(41),
    FrontBack(42),
    Cauldron(43),
    Circuit(44),
    TriPulse(45),
    Sketch(46),
    ScatterStrobe(47),
    DoSiDo(48),
    DoubleDrip(49),
    Rotation(50),
    Trance(51),
    BeatPulse1(52),
    BeatPulse4(53),
    BigRoomMix(54),
    House(55),
    Electro(56),
    Techno(57),
    Dubstep(58),
    DrumAndBass(59),
    Highlight(60),
    Explode(61),
    Lightning(62),
    Inactive(63),
    Confetti(64),
    Blooms(65),
    BeatWave(66),
    Zin(67),
    Zout(68),
    PaletteStrobe(69),
    PaletteTrail(70),
    PaletteFill(71),
    BLStrobeCycle(72),
    BLGrowCycle(73),
    BLFadeCycle(74),
    ScatterFill(75),
    ScatterFade(76),
    ScatterGrow(77),
    BLScatterFade(78),
    BLScatterStrobe(79),
    BLScatterGrow(80),
    DubstepStrobe(81),
    DAndBStrobe(82),
    HouseStrobe(83),
    ElectroStrobe(84),
    TechnoStrobe(85),
    Scan(86),
    Rivers(87),
    Rainfall(88),
    TrueStrobe(89),
    Pong(90),
    /**
     * Unknown is Effect's default type before a constructor assigns one.
     */
    Unknown(91),
    Blackout(92),
    DoubleFillStrobe(93),
    DoubleStrobeCycle(94),
    DoubleScatterStrobe(95),
    BrtSinStrobe(96),
    BrtSinScatter(97),
    ThreeStageStrobe(98),
    ThreeStageFade(99),
    ThreeStageFlare(100),
    ThreeStageGlow(101),
    ThreeStageFill(102),
    FiveStageFlare(103),
    FiveStageGlow(104),
    FiveStageFill(105),
    FiveStageStrobe(106),
    FiveStageFade(107),
    SMStudioN1Pulse(108),
    SMStudioN2Pulse(109),
    SMStudioN3Pulse(110),
    SMStudioN4Pulse(111),
    SMStudioN5Pulse(112),
    SMStudioN2PulseMulti(113),
    SMStudioN3PulseMulti(114),
    SMStudioN4PulseMulti(115),
    SMStudioN5PulseMulti(116),
    SMStudioN1Fill(117),
    SMStudioN2Fill(118),
    SMStudioN3Fill(119),
    SMStudioN4Fill(120),
    SMStudioN5Fill(121),
    Perlin(122),
    Snake(123),
    SnakeFill(124),
    NorthernLights(125),
    Beacon(126),
    FillFromInside(127),
    FillFromOutside(128),
    ThreeStrobeAndFade(129),
    Popcorn(130),
    RotatingHalfs(131),
    TwoCorners(132),
    FlareAndBreak(133),
    PaletteTrueStrobe(134),
    PaletteDrip(135),
    PaletteGlow(136),
    PaletteFlare(137),
    PalettePartyStrobe(138),
    PaletteSplit(139),
    ThreeStageStrobeMod(140),
    ThreeStageFadeMod(141),
    ThreeStageFlareMod(142),
    StudioN1(143),
    StudioMaster(144),
    StudioN2(145),
    StudioN3(146),
    StudioN4(147),
    StudioN5(148),
    StudioC1(149),
    StudioC2(150),
    StudioC3(151),
    StudioC4(152),
    StudioC5(153),
    Studio5x1(154),
    Studio5x2(155),
    Studio5x3(156),
    Studio5x4(157),
    Studio5x5(158),
    StudioSwirl(159),
    StudioWave(160),
    StudioStop(161),
    StudioFireworks(162),
    StudioFlashes(163),
    ComboBreak(164),
    ToggleDirection(165),
    FadeToBaseline(166),
    SetPulserBaselineColor(167),
    Initialize(168);

    /**
     * Code set once by the constructor; getValue exposes it and fromValue searches on it.
     */
    private int typeCode;

    EffectType(int typeCode)
    {
        this.typeCode = typeCode;
    }

    public int getValue()
    {
        return typeCode;
    }

    /**
     * Scans every constant in declaration order and returns the first whose code equals val. A
     * code outside 0 to 168, such as -1 or 169, yields Stop rather than null, so an unmatched code
     * cannot be told apart from a real Stop.
     */
    public static EffectType fromValue(int val)
    {
        EffectType[] enumArray = EffectType.values();

        for(EffectType nextEnum : enumArray)
        {
            if( nextEnum.getValue() == val )
                return nextEnum;
        }

        return Stop;
    }


    /**
     * Matching is exact and case-sensitive, so "strobe cycle" or "Strobe  Cycle" returns null, as
     * does any name not listed below. A null effectName throws NullPointerException, because a
     * Java switch on a String dereferences it.
     */
    public static EffectType getEffectEnum(String effectName)
    {
        switch (effectName)
        {
            case "Strobe Cycle":
                return EffectType.StrobeCycle;
            case "Grow Cycle":
                return EffectType.GrowCycle;
            case "Fade Cycle":
                return EffectType.FadeCycle;
            case "Fill Cycle":
                return EffectType.FillCycle;
            case "Fireworks":
                return EffectType.Fireworks;
            case "Swirl":
                return EffectType.Swirl;
            case "Drip":
                return EffectType.Drip;
            case "Glow":
                return EffectType.Glow;
            case "Blur":
                return EffectType.Blur;
            case "Split":
                return EffectType.Split;
            case "Flip":
                return EffectType.Flip;
            case "Cross Fade":
                return EffectType.CrossFade;
            case "Groove Wave":
                return EffectType.GrooveWave;
            case "Soft Strobe":
                return EffectType.SoftStrobe;
            case "Party Strobe":
                return EffectType.PartyStrobe;
            case "Quick Flash":
                return EffectType.QuickFlash;
            case "Double Fill":
                return EffectType.DoubleFill;
            case "Ascent":
                return EffectType.Ascent;
            case "Double Wave":
                return EffectType.DoubleWave;
            case "Impact":
                return EffectType.Impact;
            case "Swagger":
                return EffectType.Swagger;
            case "Vortex":
                return EffectType.Vortex;
            // The display name "Old Glory" maps to America, so the label and the constant differ.
            case "Old Glory":
                return EffectType.America;
            case "Front Back":
                return EffectType.FrontBack;
            case "Cauldron":
                return EffectType.Cauldron;
            // Hyphens and ampersands in these labels must match exactly, as with "Tri-Pulse",
            // "Do-Si-Do" and "Drum & Bass".
            case "Tri-Pulse":
                return EffectType.TriPulse;
            case "Circuit":
                return EffectType.Circuit;
            case "Sketch":
                return EffectType.Sketch;
            case "Scatter Strobe":
                return EffectType.ScatterStrobe;
            case "Do-Si-Do":
                return EffectType.DoSiDo;
            case "Double Drip":
                return EffectType.DoubleDrip;
            case "Rotation":
                return EffectType.Rotation;
            case "Trance":
                return EffectType.Trance;
            // Big Room Mix can be looked up by name here, but getMinBeatCount does not list it, so
            // its minimum is the default 16.
            case "Big Room Mix":
                return EffectType.BigRoomMix;
            case "House":
                return EffectType.House;
            case "Electro":
                return EffectType.Electro;
            case "Techno":
                return EffectType.Techno;
            case "Dubstep":
                return EffectType.Dubstep;
            case "Drum & Bass":
                return EffectType.DrumAndBass;
            case "Highlight":
                return EffectType.Highlight;
            case "Explode":
                return EffectType.Explode;
            case "Lightning":
                return EffectType.Lightning;
            case "Confetti":
                return EffectType.Confetti;
            case "Blooms":
                return EffectType.Blooms;
            case "Beat Wave":
                return EffectType.BeatWave;

        }

        // Reached for every name without a case above, including all Palette, Studio and
        // Visualizer types, which have no display-name entry.
        return null;
    }



}
