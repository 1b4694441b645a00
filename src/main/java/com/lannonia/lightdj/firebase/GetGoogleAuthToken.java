/*
 * Fetches an OAuth2 token for the Google account last signed in through this app, running as an
 * AsyncTask so the blocking call stays off the main thread. doInBackground passes the token both
 * to delegate and back as the task result. If either auth exception is thrown, both receive null.
 */
package com.lannonia.lightdj.firebase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public class GetGoogleAuthToken extends AsyncTask<Void, Void, String> {
    public TokenAsyncResponse delegate = null;
    private final Context context;

    public interface TokenAsyncResponse {
        void processFinish(String output);
    }

    public GetGoogleAuthToken(Context context, TokenAsyncResponse delegate) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        String token = null;
        try {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
            // The scope string requests email and profile access, and the empty Bundle adds no
            // extra options.
            String id_token = GoogleAuthUtil.getToken(
                    context,
                    signInAccount.getAccount(),
                    "oauth2:email profile",
                    new Bundle());
            // The delegate runs on the background thread, before the result is returned. When the
            // token fetch throws, it is called with null.
            delegate.processFinish(id_token);
            return id_token;
        } catch (IOException ex) {
            // Both handlers only print the stack trace and then fall through to the null result
            // below.
            ex.printStackTrace();
        } catch (GoogleAuthException ex) {
            ex.printStackTrace();
        }
        delegate.processFinish(token);
        return token;
    }
}
