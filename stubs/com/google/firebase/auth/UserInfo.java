// Stand-in for Firebase Auth (com.google.firebase.auth): not the library's code, written from this
// project's calls. Accounts live in memory only; nothing is sent anywhere.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();

    String getEmail();

    String getDisplayName();

    String getPhoneNumber();
}
