/*
 * Tags the lighting system a light belongs to, UNDEFINED until one is set.
 */
package com.lannonia.lightdj;

enum LightType {
    UNDEFINED,
    HUE,
    LIFX
}
