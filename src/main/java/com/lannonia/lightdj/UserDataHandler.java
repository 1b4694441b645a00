/*
 * Callback for when user data arrives, passing its last-modified value.
 */
package com.lannonia.lightdj;

interface UserDataHandler {
    void onReceivedUserData(Long lastModifiedDate);
}
