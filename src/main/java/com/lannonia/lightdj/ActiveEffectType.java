/*
 * Lists the effect kinds that callers pass, with colors, to the effects player.
 */
package com.lannonia.lightdj;

enum ActiveEffectType {
    SPLOTCHES,
    FIREWORKS,
    PULSES,
    FLASHES,
    MIX
}
