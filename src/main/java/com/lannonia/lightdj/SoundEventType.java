/*
 * Six sound events, pairing each loudness level (loud, soft, quiet) with either a beat or a
 * section.
 */
package com.lannonia.lightdj;

enum SoundEventType
{
    LOUD_BEAT, LOUD_SECTION, SOFT_BEAT, SOFT_SECTION, QUIET_BEAT, QUIET_SECTION;
}
