// Stand-in for Firebase Auth (com.google.firebase.auth): not the library's code, written from this
// project's calls. Accounts live in memory only; nothing is sent anywhere.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Signed out at start. Accounts are made by the stand-in sign-in screen
 * (com.firebase.ui.auth.StandInSignInActivity) and last as long as the process.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<FirebaseUser> accounts = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * No mail is sent; the task only fails when no account has this e-mail.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (findAccount(email) == null) {
            return Tasks.forException(userNotFound());
        }
        return Tasks.forResult(null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = findAccount(credential.email);
        if (user == null) {
            return Tasks.forException(userNotFound());
        }
        if (!user.hasPassword(credential.password)) {
            return Tasks.forException(FirebaseUser.wrongPassword());
        }
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult() { });
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Used by the stand-in sign-in screen: signs in the account with this e-mail, making it on
     * first use with the given name and password.
     *
     * @return the signed-in user, or null if the account exists and the password is wrong
     */
    public synchronized FirebaseUser signInWithEmail(String email, String displayName, String password) {
        FirebaseUser user = findAccount(email);
        if (user == null) {
            user = new FirebaseUser(email, displayName, password);
            accounts.add(user);
        } else if (!user.hasPassword(password)) {
            return null;
        }
        currentUser = user;
        return user;
    }

    synchronized FirebaseUser findAccount(String email) {
        for (FirebaseUser user : accounts) {
            if (email != null && email.equalsIgnoreCase(user.getEmail())) {
                return user;
            }
        }
        return null;
    }

    synchronized void remove(FirebaseUser user) {
        accounts.remove(user);
        if (currentUser == user) {
            currentUser = null;
        }
    }

    private static FirebaseAuthException userNotFound() {
        return new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier.");
    }
}
