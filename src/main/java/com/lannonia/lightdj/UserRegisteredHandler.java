/*
 * Callback that reports whether a user registration succeeded or failed.
 */
package com.lannonia.lightdj;

interface UserRegisteredHandler {
    void onUserRegistered(boolean success);

}
