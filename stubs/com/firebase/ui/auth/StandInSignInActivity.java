// Stand-in for FirebaseUI Auth (com.firebase.ui.auth): not the library's code, written from this
// project's calls. It signs in through the Firebase Auth stand-in, in memory only.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * A plain e-mail sign-in screen. Sign in makes the account on first use of an e-mail (with the
 * name and password typed), or checks the password of the existing one, then finishes with
 * RESULT_OK and an {@link IdpResponse} under {@link #EXTRA_IDP_RESPONSE}. Back gives
 * RESULT_CANCELED.
 */
public class StandInSignInActivity extends Activity {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.STAND_IN_SIGN_IN";
    public static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    public static final int ID_EMAIL = 1;
    public static final int ID_NAME = 2;
    public static final int ID_PASSWORD = 3;
    public static final int ID_SIGN_IN = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText email = addField(layout, ID_EMAIL, "E-mail",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText name = addField(layout, ID_NAME, "Name", InputType.TYPE_CLASS_TEXT);
        EditText password = addField(layout, ID_PASSWORD, "Password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button signIn = new Button(this);
        signIn.setId(ID_SIGN_IN);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                email.setError("Enter an e-mail address");
                return;
            }
            FirebaseUser user = FirebaseAuth.getInstance().signInWithEmail(address,
                    name.getText().toString(), password.getText().toString());
            if (user == null) {
                password.setError("Wrong password");
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_IDP_RESPONSE, new IdpResponse(address)));
            finish();
        });
        layout.addView(signIn);
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, int id, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }
}
