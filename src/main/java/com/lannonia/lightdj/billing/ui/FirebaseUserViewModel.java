package com.lannonia.lightdj.billing.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

// This view model handles changes to firebaseUser and provides the currently signed-in
// firebaseUser as LiveData.
// The user is read from the locally cached Firebase auth state.
public class FirebaseUserViewModel extends ViewModel {

    // Acts as a simple cache for firebaseUser data and is
    // what is changed in updateFirebaseUser().
    public MutableLiveData<FirebaseUser> firebaseUser = new MutableLiveData<>();

    // Signal whenever the user changes.
    public SingleLiveEvent<Void> userChangeEvent = new SingleLiveEvent<>();

    /**
     * The cached user is read straight away, but postValue is asynchronous. isSignedIn() can
     * return false until the main thread applies the value.
     */
    public FirebaseUserViewModel() {
        updateFirebaseUser();
    }

    public void updateFirebaseUser() {
        // The currentFirebaseUser is by default cached on the device, which means it is
        // retrieved quickly from disk and valid in most cases.
        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // If a different user is now signed in, send a user event.

        if (currentFirebaseUser != null && firebaseUser.getValue() != null &&
                !currentFirebaseUser.getUid().equals(firebaseUser.getValue().getUid())) {

            // The event fires only when a user replaces a different user. Signing in from
            // signed-out, or signing out, does not fire it.
            userChangeEvent.call();
        }
        // Two quick calls both compare against the older value, because the posted value is not
        // applied yet.
        firebaseUser.postValue(currentFirebaseUser);
    }

    public boolean isSignedIn() {
        return firebaseUser.getValue() != null;
    }
}
