package com.lannonia.lightdj.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.databinding.ActivityPrivacyPolicyBinding;

/**
 * Shows the privacy policy and asks the user to accept it. Once accepted (or if this
 * version was accepted before), the cloud sign-in screen is opened and this activity finishes.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

   private final static String TAG ="PrivacyPolicyActivity";

   private ActivityPrivacyPolicyBinding binding;

   private LightDJSharedPreferences prefs;
   private Context context;
   private LightDJApplication application;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      binding = ActivityPrivacyPolicyBinding.inflate(getLayoutInflater());
      setContentView(binding.getRoot());

      // initialize
      context = getApplicationContext();
      // The application context is cast to LightDJApplication, so the app must run with that
      // Application class.
      application = (LightDJApplication) context;
      prefs = LightDJSharedPreferences.getInstance(context);

      // Raise this number to ask users who accepted an older policy to accept again. With 1, a
      // stored 0 shows the screen and a stored 1 skips it.
      int currentPPVersion = 1;

      // if user already accepted this version before, don't show the popup again
      int acceptedPPVersion = prefs.getLastAcceptedPPVersion();
      // When this version was already accepted, go straight to sign-in. The listeners below are
      // still set before the activity finishes.
      if (currentPPVersion <= acceptedPPVersion){
         goToCloud();
         finish();
      }

      // User presses accept --------------------
      binding.acceptButton.setOnClickListener(v -> {
         XLog.tag(TAG).d("Privacy policy accepted: " + "v" + currentPPVersion);
         // Records acceptance before moving on, so the next launch skips this screen.
         prefs.setPPAccepted();
         goToCloud();
         finish();
      });

      // User presses decline --------------------
      binding.declineButton.setOnClickListener(v -> {
         XLog.tag(TAG).d("Privacy policy declined: " + "v" + currentPPVersion);
         // Declining closes the screen without opening sign-in.
         finish();
      });

   }

   // Lifecycle events ----------------------------------------------------------------------------

   @Override
   protected void onResume() {
      super.onResume();
      // The title is set again each time the activity resumes.
      updateTitleBar();
   }


   // UI ------------------------------------------------------------------------------------------
   public void updateTitleBar(){
      setTitle(R.string.privacy_policy_name);
      getSupportActionBar().setTitle(R.string.privacy_policy_name);
   }

   //==================================================================================================
   // Firebase

   private void goToCloud(){
      // Callers finish this activity after starting sign-in, so Back does not return to the
      // policy.
      Intent goToCloudIntent = new Intent(PrivacyPolicyActivity.this, AuthUiActivity.class);
      startActivity(goToCloudIntent);

   }
}
