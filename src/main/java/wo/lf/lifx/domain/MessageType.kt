/*
 * Type numbers carried in Header.type. LightSource treats every name containing "State", plus
 * Acknowledgement, as a reply and drops every other type. Renaming an entry can therefore change
 * which messages get through.
 */
package wo.lf.lifx.domain

/**
 * Message type numbers of the LAN protocol, as found in Header.type.
 */
enum class MessageType(val value: Int) {
    GetService(2), StateService(3),
    GetHostInfo(12), StateHostInfo(13), GetHostFirmware(14), StateHostFirmware(15),
    GetWifiInfo(16), StateWifiInfo(17), GetWifiFirmware(18), StateWifiFirmware(19),
    GetPower(20), SetPower(21), StatePower(22),
    GetLabel(23), SetLabel(24), StateLabel(25),
    GetVersion(32), StateVersion(33), GetInfo(34), StateInfo(35), SetReboot(38),
    Acknowledgement(45),
    GetLocation(48), SetLocation(49), StateLocation(50),
    GetGroup(51), SetGroup(52), StateGroup(53),
    EchoRequest(58), EchoResponse(59),
    LightGet(101), LightSetColor(102), SetWaveform(103), LightState(107),
    LightGetPower(116), LightSetPower(117), LightStatePower(118),
    GetInfrared(120), StateInfrared(121), SetInfrared(122),
    /**
     * StateUnhandled counts as a reply under that name rule, while EchoResponse does not.
     */
    StateUnhandled(223),
    SetColorZones(501), GetColorZones(502), StateZone(503), StateMultiZone(506)
}
