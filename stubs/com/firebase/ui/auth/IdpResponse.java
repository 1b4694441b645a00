// Stand-in for FirebaseUI Auth (com.firebase.ui.auth): not the library's code, written from this
// project's calls. It signs in through the Firebase Auth stand-in, in memory only.
package com.firebase.ui.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The response of the stand-in sign-in screen: the e-mail signed in with.
 */
public class IdpResponse implements Parcelable {
    private final String email;

    IdpResponse(String email) {
        this.email = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
    }

    public static final Creator<IdpResponse> CREATOR = new Creator<IdpResponse>() {
        @Override
        public IdpResponse createFromParcel(Parcel source) {
            return new IdpResponse(source.readString());
        }

        @Override
        public IdpResponse[] newArray(int size) {
            return new IdpResponse[size];
        }
    };
}
