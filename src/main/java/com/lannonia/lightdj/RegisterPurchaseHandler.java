/*
 * Is a callback that reports whether a purchase registration succeeded, along with an id and a
 * result string.
 */
package com.lannonia.lightdj;

public interface RegisterPurchaseHandler {
    void onRegisterPurchaseProcessed(boolean success, String idString, String responseResultString);
}
