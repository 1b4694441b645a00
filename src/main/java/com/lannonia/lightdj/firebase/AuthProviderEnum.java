/*
 * Names four sign-in methods: email, Apple, Facebook and Google.
 */
package com.lannonia.lightdj.firebase;

public enum AuthProviderEnum {

    AUTH_EMAIL,
    AUTH_APPLE,
    AUTH_FACEBOOK,
    AUTH_GOOGLE
}
