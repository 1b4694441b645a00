/*
 * Four constants, Unsorted, Radial, WaveLinear and WaveCentroid, used as a sort-mode choice.
 */
package com.lannonia.lightdj;

enum HueEntCurrentLightSort {
    Unsorted,
    Radial,
    WaveLinear,
    WaveCentroid
}
