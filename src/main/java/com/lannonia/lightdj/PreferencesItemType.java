/*
 * Lists the kinds a preferences entry can have, with UNDEFINED as the field default.
 */
package com.lannonia.lightdj;

enum PreferencesItemType {
    UNDEFINED, LIFX, HUE, AURORA, INFO
}
