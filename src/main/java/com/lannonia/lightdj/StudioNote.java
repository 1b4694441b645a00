/*
 * Fade-in, fade-out, peak brightness and delay for a note, all set by the constructor, which
 * overrides the field defaults because initializers run before its body.
 */
package com.lannonia.lightdj;

class StudioNote
{
    StudioNote(float fadeIn, float fadeOut, float peakBrt, int delay)
    {
         this.fadeIn = fadeIn;
         this.fadeOut = fadeOut;
         this.peakBrt = peakBrt;
         this.delay = delay;
    }

    private float fadeIn = 0;
    private float fadeOut = 0;
    private float peakBrt = 1.0f;
    private int delay = 100000;
}
