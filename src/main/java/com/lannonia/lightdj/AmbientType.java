/*
 * Four package-private ambient kinds: SWIRL, WAVE, SOLID and NONE.
 */
package com.lannonia.lightdj;

enum AmbientType {
    SWIRL,
    WAVE,
    SOLID,
    NONE
}
