/*
 * Animation styles that MultiRotationHueEntEffect switches on per frame.
 */
package com.lannonia.lightdj;

enum MultiRotationMode {

    SimpleSwirl,
    MultiColor,
    Beacon,
    Perlin,
    NorthernLights,

}
