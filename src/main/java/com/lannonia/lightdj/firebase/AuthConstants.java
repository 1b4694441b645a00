/*
 * Gathers static settings for the FirebaseUI sign-in flow: the provider list, terms and privacy
 * links, logo value and theme. getSelectedProviders builds a new list on each call, always in the
 * order Google, Facebook, Apple, then email. The Facebook entry takes its permissions from
 * getFacebookPermissions. PENDING_PREVIOUS_USER is a mutable static shared across the process and
 * starts as null.
 */
package com.lannonia.lightdj.firebase;

import com.firebase.ui.auth.AuthUI.IdpConfig;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseUser;
import com.lannonia.lightdj.R;

import java.util.ArrayList;
import java.util.List;

public class AuthConstants {
    public static final String EMPTY_STRING = "";

    /**
     * Static and non-final, so any caller can replace it and later readers see the change.
     */
    public static FirebaseUser PENDING_PREVIOUS_USER = null;


    public static List<IdpConfig> getSelectedProviders() {


        List<IdpConfig> selectedProviders = new ArrayList<>();

        // Configure Google Sign In (request ID, email, full name) ==========================================
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();
        IdpConfig googleProvider = new IdpConfig.GoogleBuilder()
                .setSignInOptions(gso)
                .build();
        selectedProviders.add(googleProvider);

        // Facebook Sign In =================================================================================
        IdpConfig facebookProvider = new IdpConfig.FacebookBuilder()
                .setPermissions(getFacebookPermissions())
                .build();
        selectedProviders.add(facebookProvider);


        // Apple Sign In
        IdpConfig appleProvider = new IdpConfig.AppleBuilder()
                .build();
        selectedProviders.add(appleProvider);


        // email provider ====================================================================================
        IdpConfig emailProvider = new IdpConfig.EmailBuilder()
                .setRequireName(true)
                .setAllowNewAccounts(true)
                .build();

        // Email sign-in requires a display name and also lets new accounts be created.
        selectedProviders.add(emailProvider);

        return selectedProviders;
    }

    public static List<String> getGoogleScopes() {
        // Returns a new empty list on each call, so callers may change it without affecting later
        // calls.
        return new ArrayList<>();
    }

    public static List<String> getFacebookPermissions() {

        // The empty result means the Facebook provider is built with no added permissions.
        return new ArrayList<>();
    }

    public static int getSelectedLogo() { return -1; }

    public static String getSelectedTosUrl() {
        return "http://www.vendor.example/terms#terms";
    }

    /**
     * Gets the URL pointing to the privacy policy.
     */
    public static String getSelectedPrivacyPolicyUrl() {
        return "http://www.vendor.example/terms#privacy";
    }

    /**
     * Points the sign-in screens at the app's main theme style.
     */
    public static int getSelectedTheme() { return R.style.AppTheme; }
}
