/*
 * Modes of the palette picker, each choosing which current palette it sets.
 */
package com.lannonia.lightdj;

enum PaletteSelectType {
    Visualizer,
    Matrix,
    SceneMaker,
    NativeEffect,
    PlaylistOptions
}
