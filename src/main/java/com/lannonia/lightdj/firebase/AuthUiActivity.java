package com.lannonia.lightdj.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvishew.xlog.XLog;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.lannonia.lightdj.FirebaseService;
import com.lannonia.lightdj.databinding.AuthUiLayoutBinding;

/**
 * Runs the FirebaseUI sign-in built by FirebaseService. A successful sign-in, or a user already
 * signed in, goes on to the account screen; a cancelled one just closes.
 */
public class AuthUiActivity extends AppCompatActivity {

    private static final String TAG = "AuthUiActivity";
    private static final String EXTRA_AUTH_MODE = "extra_auth_mode";
    private static final String EXTRA_AUTH_PROVIDER = "extra_auth_provider";
    private static final int RC_SIGN_IN = 100;

    /**
     * @param provider the provider to offer first, or null for the full provider choice.
     */
    public static Intent createIntent(Context context, AuthMode mode, AuthProviderEnum provider) {
        return new Intent(context, AuthUiActivity.class)
                .putExtra(EXTRA_AUTH_MODE, mode)
                .putExtra(EXTRA_AUTH_PROVIDER, provider);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AuthUiLayoutBinding.inflate(getLayoutInflater()).getRoot());

        // On a re-creation the sign-in screen is already running.
        if (savedInstanceState == null) {
            // A signed-in user goes straight on to the account screen, unless adding a provider.
            if (FirebaseAuth.getInstance().getCurrentUser() != null
                    && getIntent().getSerializableExtra(EXTRA_AUTH_MODE) != AuthMode.LINK) {
                startActivity(SignedInActivity.createIntent(this, null));
                finish();
                return;
            }
            XLog.tag(TAG).d("Sign-in for " + getIntent().getSerializableExtra(EXTRA_AUTH_MODE));
            AuthProviderEnum provider = (AuthProviderEnum) getIntent().getSerializableExtra(EXTRA_AUTH_PROVIDER);
            startActivityForResult(FirebaseService.getInstance().buildSignInIntent(provider), RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                XLog.tag(TAG).d("Signed in");
                IdpResponse response = data == null ? null : data.getParcelableExtra("extra_idp_response");
                startActivity(SignedInActivity.createIntent(this, response));
            } else {
                XLog.tag(TAG).d("Sign-in cancelled");
            }
            finish();
        }
    }
}
