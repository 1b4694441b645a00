package com.lannonia.lightdj.firebase;

/**
 * Which account operation a sign-in flow is performing.
 */
enum AuthMode {
    SIGNUP,   // initial association of provider
    LINK,     // adding a new (or more) provider to the account
    MERGE     // merging an existing account with credentials of
              // a new (or more) provider
}
