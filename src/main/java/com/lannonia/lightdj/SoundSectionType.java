/*
 * Section loudness categories LOUD, SOFT and QUIET, plus RANDOM.
 */
package com.lannonia.lightdj;

enum SoundSectionType
{
    LOUD, SOFT, QUIET, RANDOM;
}
