package wo.lf.lifx.domain

/**
 * Message type number -> parser of that payload. The parser skips any type not listed here.
 */
val payloadFactories: Map<Int, LifxMessageDeserialzable> = mapOf(
    2 to GetService, 3 to StateService,
    12 to GetHostInfo, 13 to StateHostInfo, 14 to GetHostFirmware, 15 to StateHostFirmware,
    16 to GetWifiInfo, 17 to StateWifiInfo, 18 to GetWifiFirmware, 19 to StateWifiFirmware,
    20 to GetPower, 21 to SetPower, 22 to StatePower,
    23 to GetLabel, 25 to StateLabel,
    32 to GetVersion, 33 to StateVersion, 34 to GetInfo, 35 to StateInfo,
    45 to Acknowledgement,
    48 to GetLocation, 50 to StateLocation, 51 to GetGroup, 53 to StateGroup,
    101 to LightGet, 102 to LightSetColor, 107 to LightState,
    116 to LightGetPower, 117 to LightSetPower, 118 to LightStatePower,
    121 to StateInfrared, 501 to SetColorZones, 506 to StateMultiZone
)
