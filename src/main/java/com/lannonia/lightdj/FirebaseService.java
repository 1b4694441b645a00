/*
 * Wraps Firebase Authentication and Cloud Firestore behind a lazily created singleton: it builds
 * the sign-in intent; merges, unlinks and deletes accounts; moves a user's tracks, content, shared
 * references and purchases to another UID; lists a user's documents; records users and devices;
 * and writes and checks purchase records. Most operations first read the signed-in user from
 * FirebaseAuth and do nothing when there is none. Results arrive asynchronously through handler
 * callbacks. Multi-step flows enter a DispatchGroup field before each write, leave it in that
 * write's callback, and register the next step with notify; for example, performFullDeleteAccount
 * marks data deleted before performDeleteAccount removes the auth user. Purchase methods call
 * isSoftwareAlreadyRegistered first and write a purchases document only when the lookup reports
 * neither this user nor another holder.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.elvishew.xlog.XLog;
import com.firebase.ui.auth.AuthMethodPickerLayout;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.services.androidpublisher.model.ProductPurchase;
import com.google.api.services.androidpublisher.model.SubscriptionPurchase;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.jaredrummler.android.device.DeviceName;
import com.lannonia.lightdj.firebase.AuthConstants;
import com.lannonia.lightdj.firebase.AuthProviderEnum;
import com.lannonia.lightdj.firebase.DispatchGroup;
import com.lannonia.lightdj.firebase.FirebaseCommandFinishedHandler;
import com.lannonia.lightdj.firebase.FirebaseCompletionHandler;
import com.lannonia.lightdj.firebase.FirebaseCompletionListHandler;
import com.lannonia.lightdj.firebase.FirebaseSuccessFailHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles interactions with Firestore.
 */
public class FirebaseService {

    private static final String TAG = "FirebaseService";

    /**
     * UID whose account deletion is in progress. performFullDeleteAccount sets it to the current
     * user and performMergeAccount sets it to the merge target. performDeleteAccount clears it to
     * null only on success or on ERROR_USER_NOT_FOUND. It is static, so any class can read it, not
     * just holders of the instance.
     */
    public static String userAccountDeletePending;

    /**
     * Set on first use by getDataStore; every Firestore access in this class goes through that
     * method, so read it only there.
     */
    private FirebaseFirestore mDataStore;
    /**
     * Epoch milliseconds that registerFullDeluxeApp and registerPurchase write as a decimal string
     * into expiresOn. Lifetime purchases therefore go through the same largest-expiresOn
     * comparison as subscriptions in processIsSoftwareAlreadyRegistered and
     * getCloudProductExpiration.
     */
    public long fullPurchaseFakeExpirationMs = 4105036800000L; //year 2100

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds INSTANCE, on the first
     * call to getInstance, and class initialization runs only once even with several threads.
     */
    private static class FirebaseServiceHelper {
        private static final FirebaseService INSTANCE = new FirebaseService();
    }

    /**
     * Guards registerDevice. Because the service is a singleton, the launch count is incremented
     * and the device document written at most once per process.
     */
    private boolean deviceRegisteredThisLaunch = false;
    /**
     * Counts the two writes performMergeAccount starts after signing in with the linked
     * credential, so deletion is registered only after both have reported back.
     */
    DispatchGroup mergeGroup = new DispatchGroup();
    /**
     * Entered by performFullDeleteAccount for each track and for the user document, and by
     * deleteContentDoc on every call, including calls made from elsewhere, because the field is
     * shared by the instance.
     */
    DispatchGroup deleteDispatchGroup = new DispatchGroup();
    /**
     * Counts the up to four updateSignatureOnAllCloud* calls started by reassignAccountOwnership.
     */
    DispatchGroup reassignAccountGroup = new DispatchGroup();
    /**
     * This group and the next three each count the per-document merges started by one
     * updateSignatureOnAllCloud* method: tracks, content, content references and purchases, in
     * that order.
     */
    DispatchGroup cloudTracksGroup = new DispatchGroup();
    DispatchGroup cloudContentGroup = new DispatchGroup();
    DispatchGroup cloudContentReferencesGroup = new DispatchGroup();
    DispatchGroup cloudPurchasesGroup = new DispatchGroup();

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private FirebaseService() {
    }

    public static FirebaseService getInstance() {
        return FirebaseServiceHelper.INSTANCE;
    }


    /**
     * Caches FirebaseFirestore.getInstance() on first use; later calls return the same object.
     */
    private FirebaseFirestore getDataStore() {
        if (mDataStore != null) {
            return mDataStore;
        } else {
            mDataStore = FirebaseFirestore.getInstance();
            return mDataStore;
        }
    }


    /**
     * Creates a new Firebase Authentication UI activity intent, which allows the user
     * to sign in using a username/password, Google, Facebook or Apple.
     *
     * @return Intent The authentication intent
     */
    public Intent buildSignInIntent(AuthProviderEnum theDefaultProvider) {
        // One list serves as both the available providers and the source of the default. The
        // switch below picks the default by position, so it relies on AuthConstants returning
        // Google, Facebook and Apple at indices 0, 1 and 2.
        List<AuthUI.IdpConfig> selectedProviders = AuthConstants.getSelectedProviders();

        // setIsSmartLockEnabled(false, true) turns off Smart Lock credential saving and leaves the
        // sign-in hint selector on.
        AuthUI.SignInIntentBuilder builder = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setTheme(AuthConstants.getSelectedTheme())
                .setLogo(AuthConstants.getSelectedLogo())
                .setAvailableProviders(selectedProviders)
                .setIsSmartLockEnabled(false, true);

        // A null provider leaves the picker with no preselected method. Enum values other than the
        // three handled cases also fall through without setting a default, since the switch has no
        // default branch.
        if (theDefaultProvider != null) {
            switch (theDefaultProvider) {
                case AUTH_GOOGLE:
                    builder.setDefaultProvider(selectedProviders.get(0));
                    break;
                case AUTH_FACEBOOK:
                    builder.setDefaultProvider(selectedProviders.get(1));
                    break;
                case AUTH_APPLE:
                    builder.setDefaultProvider(selectedProviders.get(2));
                    break;
            }
        }

// Create an auth method picker layout
        AuthMethodPickerLayout customLayout =
                new AuthMethodPickerLayout.Builder(R.layout.auth_method_picker_custom_layout)
                        .setGoogleButtonId(R.id.custom_google_signin_button)
                        .setFacebookButtonId(R.id.custom_facebook_signin_button)
                        .setAppleButtonId(R.id.apple_signin_button)
                        .setEmailButtonId(R.id.custom_email_signin_clickable_text)
                        .setTosAndPrivacyPolicyId(R.id.custom_tos_pp)
                        .build();
        // Called after the theme chosen from AuthConstants above, so this style is the one the
        // built intent carries.
        builder.setTheme(R.style.FirebaseLoginTheme);
        // FirebaseUI binds each provider button and the terms text to the view ids given above, so
        // those ids must all exist in auth_method_picker_custom_layout.
        builder.setAuthMethodPickerLayout(customLayout);

        // These URLs populate the view registered with setTosAndPrivacyPolicyId in the custom
        // layout.
        builder.setTosAndPrivacyPolicyUrls(
                AuthConstants.getSelectedTosUrl(),
                AuthConstants.getSelectedPrivacyPolicyUrl());


        return builder.build();
    }


    /**
     * Returns defaultValue for null or "" and value otherwise. For example, ("", "Unknown") gives
     * "Unknown", while a single space is kept as is.
     */
    public static String getValueOrDefault(String value, String defaultValue) {
        if (!isNotNullOrEmpty(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    private static boolean isNotNullOrEmpty(String str) {
        return (str != null && !str.isEmpty());
    }

    /**
     * Reduces a completed Task to a description and a code for logging and for handler messages;
     * it is built only in failure branches.
     */
    static final class ProcessedFirebaseError {

        /**
         * These defaults survive when the task has no exception. A non-auth exception, such as a
         * Firestore error, replaces only the description, so its code stays "Unknown error" and
         * performDeleteAccount's switch falls to its default case.
         */
        private String errorDesc = "Unknown";
        private String errorCode = "Unknown error";

        public ProcessedFirebaseError(Task<?> task) {
            Exception exception = task.getException();
            if (exception instanceof FirebaseAuthException) {
                FirebaseAuthException authError = (FirebaseAuthException) exception;
                // getLocalizedMessage may return null when the exception carries no message, so
                // errorDesc can be null.
                this.errorDesc = authError.getLocalizedMessage();
                this.errorCode = authError.getErrorCode();
            } else if (exception != null) {
                this.errorDesc = exception.getLocalizedMessage();
            }
        }

        public String getErrorDesc() {
            return errorDesc;
        }

        public String getErrorCode() {
            return errorCode;
        }

    }


    // region User registration / login / account management

    /**
     * Sends a password reset email to the Firebase email associated with the account.
     *
     * @param theEmail Email address to send the reset to
     */
    public void sendPasswordReset(String theEmail) {
        // Only success is logged; a failed send produces neither a log line nor a callback.
        FirebaseAuth.getInstance().sendPasswordResetEmail(theEmail)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Email sent.");
                    }
                });
    }

    /**
     * Merges the account signed in with the given credential into another account.
     * Transfers file ownership to that account, then deletes the signed-in account.
     * @param theMergeToUser - User receiving the assets
     * @param theLinkUserCredential - Credentials of the user to sign in and delete
     * @param theCompletionHandler - Callback
     */
    public void performMergeAccount(FirebaseUser theMergeToUser, AuthCredential theLinkUserCredential, FirebaseCompletionHandler theCompletionHandler) {
        // The target's UID, name and email are captured before signInWithCredential. After
        // sign-in, the current user is the linked account, and that is the account whose assets
        // are reassigned, whose user document is tombstoned and which performDeleteAccount
        // removes.
        String mergeToUid = theMergeToUser.getUid();
        // Records the UID of the account that keeps the assets, not the one about to be deleted.
        userAccountDeletePending = theMergeToUser.getUid();
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Absent names and emails become "Unknown", so reassignAccountOwnership's null checks
        // never skip a step here. For example, a target without an email gets its purchases
        // stamped with email "Unknown".
        String displayName = getValueOrDefault(theMergeToUser.getDisplayName(), "Unknown");
        String email = getValueOrDefault(theMergeToUser.getEmail(), "Unknown");

        firebaseAuth.signInWithCredential(theLinkUserCredential).addOnCompleteListener(theTask -> {
            ProcessedFirebaseError error;
            String errorCode;
            // On sign-in failure nothing has been entered into mergeGroup; the handler receives
            // only the error description.
            if (!theTask.isSuccessful()) {
                error = new ProcessedFirebaseError(theTask);
                errorCode = error.getErrorCode();
                XLog.tag(TAG).d("FirebaseService", "Firebase login error: " + errorCode);
                theCompletionHandler.onCompletion(error.getErrorDesc());
            } else {
                XLog.tag(TAG).d("FirebaseService", "Firebase login success");
                // Each enter precedes one asynchronous call whose callback leaves. The
                // reassignment and the tombstone write run concurrently.
                mergeGroup.enter();
                reassignAccountOwnership(mergeToUid, displayName, email, () -> {
                    XLog.tag(TAG).v("Reassigned accounts.");
                    mergeGroup.leave();
                });

                mergeGroup.enter();
                // Both outcomes leave the group, so a failed user-document write still lets the
                // account deletion go ahead.
                markUserAccountDocAsDeleted(new FirebaseSuccessFailHandler() {
                    @Override
                    public void onSuccess() {
                        mergeGroup.leave();
                    }

                    @Override
                    public void onFailure() {
                        mergeGroup.leave();
                    }
                });

                // notify is registered only after both enters. performDeleteAccount then deletes
                // whichever auth user is current, which is the linked account signed in above, and
                // reports to theCompletionHandler.
                mergeGroup.notify(() -> performDeleteAccount(theCompletionHandler));

            }

        });
    }

    /**
     * Removes user login from Firebase account.
     * @param theUserInfo - Auth user
     * @param theCompletionHandler - Callback
     */
    public void unlinkAccount(UserInfo theUserInfo, FirebaseCompletionHandler theCompletionHandler) {
        // Without a signed-in user, nothing happens and the handler is never called.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // Unlinks by provider id, for example "google.com" or "password", taken from the given
            // UserInfo.
            user.unlink(theUserInfo.getProviderId()).addOnCompleteListener(theTask -> {
                if (theTask.isSuccessful()) {
                    theCompletionHandler.onCompletion("Account unlinked.");
                } else {
                    ProcessedFirebaseError error = new ProcessedFirebaseError(theTask);
                    theCompletionHandler.onCompletion(error.getErrorDesc());
                }
            });
        }
    }

    /**
     * Deletes Firebase account, marks assets as deleted, removes authentication
     * @param theUserPrompted - The user confirmed the deletion
     * @param theDeleteFiles - Content ids to delete
     * @param theTrackRefs - Cloud references for tracks to delete
     * @param theCompletionHandler - Callback
     */
    public void performFullDeleteAccount(boolean theUserPrompted, List<String> theDeleteFiles, List<String> theTrackRefs, FirebaseCompletionHandler theCompletionHandler) {
        // Does nothing, and never calls the handler, unless someone is signed in and
        // theUserPrompted is true.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null && theUserPrompted) {

            userAccountDeletePending = currentUser.getUid(); //user opted to delete their account.

            // For each content id, the shared reference is deleted without a callback, so the
            // notify below does not wait for it. The content document is removed outright, and
            // deleteContentDoc enters and leaves deleteDispatchGroup itself.
            for (String contentUeid : theDeleteFiles) {
                deleteSharedContentReference(contentUeid, null);
                deleteContentDoc(contentUeid, true);
            }

            // Each track is only flagged deleted=true through markTrack's update, not removed.
            // Tracks flagged this way drop out of retrieveUserTracks and
            // updateSignatureOnAllCloudTracks, which both filter on deleted == false.
            for (String cloudRef : theTrackRefs) {
                deleteDispatchGroup.enter();
                markTrackAsDeleted(cloudRef, new FirebaseSuccessFailHandler() {
                    @Override
                    public void onSuccess() {
                        String msg = "Marked track " + cloudRef + " as deleted.";
                        XLog.tag(TAG).d(msg);
                        deleteDispatchGroup.leave();
                    }

                    @Override
                    public void onFailure() {
                        String msg = "Unable to mark track " + cloudRef + " as deleted.";
                        XLog.tag(TAG).d(msg);
                        deleteDispatchGroup.leave();
                    }
                });
            }

            // One more count for the user-document tombstone, left on both success and failure.
            deleteDispatchGroup.enter();

            markUserAccountDocAsDeleted(new FirebaseSuccessFailHandler() {
                @Override
                public void onSuccess() {
                    deleteDispatchGroup.leave();
                }

                @Override
                public void onFailure() {
                    deleteDispatchGroup.leave();
                }
            });

            // Registered after every enter above, so the auth account is deleted only after the
            // track flags, content deletions and user tombstone have all reported back.
            deleteDispatchGroup.notify(() -> performDeleteAccount(theCompletionHandler));

        }
    }

    /**
     * Deletes (truly or sets deleted) file.
     * @param theUeid - file to delete
     * @param theTrueDelete - actual delete or set deleted
     */
    public void deleteContentDoc(String theUeid, boolean theTrueDelete) {
        // Entered before any check, and left on every path, including the final else branch for a
        // null user or id, so each call adds exactly one enter and one leave to the shared group.
        deleteDispatchGroup.enter();
        FirebaseUser mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mCurrentUser != null && theUeid != null) {
            FirebaseFirestore db = getDataStore();
            // true removes the document; false overwrites it with a tombstone that keeps the owner
            // and id.
            if (theTrueDelete) {
                db.collection("content").document(theUeid)
                        .delete()
                        .addOnSuccessListener(theVoid -> {
                            String msg = "Content " + theUeid + " successfully removed!";
                            XLog.tag(TAG).v(TAG, msg);
                            deleteDispatchGroup.leave();
                        })
                        .addOnFailureListener(theE -> {
                            XLog.tag(TAG).v(TAG, "Error deleting document", theE);
                            deleteDispatchGroup.leave();
                        });
            } else {
                // set without merge replaces the whole document, so the tombstone holds only
                // createdByUID, ueid, deleted and deletedOn, and every other field is dropped.
                String currentUserUid = mCurrentUser.getUid();
                // Formatted in the device's default time zone with its zone name appended, and
                // stored as a string rather than a Firestore Timestamp.
                String todayDbTimezoneDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date());
                Map<String, Object> deleted = new HashMap<>();
                deleted.put("createdByUID", currentUserUid);
                deleted.put("ueid", theUeid);
                deleted.put("deleted", true);
                deleted.put("deletedOn", todayDbTimezoneDateTime);
                db.collection("content").document(theUeid).set(deleted)
                        .addOnSuccessListener(theVoid -> {
                            String msg = "Content " + theUeid + " successfully deleted!";
                            XLog.tag(TAG).v(TAG, msg);
                            deleteDispatchGroup.leave();
                        })
                        .addOnFailureListener(theE -> {
                            XLog.tag(TAG).v(TAG, "Error deleting document from cloud: ", theE.getLocalizedMessage());
                            deleteDispatchGroup.leave();
                        });
            }
        } else {
            deleteDispatchGroup.leave();
        }
    }

    // deletes a shared content reference document
    public void deleteSharedContentReference(String guestContentUeid, FirebaseSuccessFailHandler theCompletionHandler) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser(); //ok if null
        if (mCurrentUser != null) {
            FirebaseFirestore db = getDataStore();
            db.collection("sharedContentRefs").document(guestContentUeid)
                    .delete()
                    .addOnSuccessListener(theVoid -> {
                        String msg = "Shared content ref " + guestContentUeid + " successfully removed!";
                        XLog.tag(TAG).v(TAG, msg);
                        if (theCompletionHandler != null) {
                            theCompletionHandler.onSuccess();
                        }
                    })
                    .addOnFailureListener(theE -> {
                        XLog.tag(TAG).v(TAG, "Error deleting document", theE);
                        if (theCompletionHandler != null) {
                            theCompletionHandler.onFailure();
                        }
                    });
        }
    }

    /**
     * Update user document and set to deleted.
     * @param theCompletionHandler - Callback
     */
    public void markUserAccountDocAsDeleted(FirebaseSuccessFailHandler theCompletionHandler) {
        // Without a signed-in user nothing is written and neither callback runs. Callers that
        // entered a DispatchGroup before calling rely on a user being present.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser(); //ok if null
        if (mCurrentUser != null) {
            String userId = mCurrentUser.getUid();
            // An account with no email stores "" here, since getValueOrDefault returns the given
            // default for null.
            String usersEmail = getValueOrDefault(mCurrentUser.getEmail(), "");
            String todayDbTimezoneDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date());
            Map<String, Object> deleted = new HashMap<>();
            deleted.put("email", usersEmail);
            deleted.put("deleted", true);
            deleted.put("deletedOn", todayDbTimezoneDateTime);
            FirebaseFirestore db = getDataStore();
            // set without merge replaces the user document, so fields such as androidPurchaseKey
            // and androidLaunchCount written by registerUser and registerDevice are dropped,
            // leaving email, deleted and deletedOn.
            db.collection("users").document(userId).set(deleted)
                    .addOnSuccessListener(theVoid -> theCompletionHandler.onSuccess())
                    .addOnFailureListener(theE -> theCompletionHandler.onFailure());
        }
    }

    /**
     * Deletes authenticated account
     * @param theCompletionHandler - Callback
     */
    public void performDeleteAccount(FirebaseCompletionHandler theCompletionHandler) {

        XLog.tag(TAG).d("Finally deleting account.");
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();

        // Acts on whichever user is current when the group's notify fires. With no current user,
        // the handler is never called.
        if (user != null) {
            user.delete()
                    .addOnCompleteListener(theTask -> {
                        if (theTask.isSuccessful()) {
                            // Only a confirmed deletion or a user-not-found result clears the
                            // pending UID. In every other outcome it stays set.
                            userAccountDeletePending = null;
                            theCompletionHandler.onCompletion("User deleted");
                            XLog.tag(TAG).d("User account deleted.");
                        } else {
                            ProcessedFirebaseError error = new ProcessedFirebaseError(theTask);
                            String msg = error.getErrorDesc();
                            String errorCode = error.getErrorCode();

                            // errorCode comes from ProcessedFirebaseError, so it is the Firebase
                            // Auth code for auth failures and "Unknown error" for anything else.
                            switch (errorCode) {

                                // Treated as already done: the pending UID is cleared and a fixed
                                // message replaces the service's description.
                                case "ERROR_USER_NOT_FOUND":
                                    userAccountDeletePending = null;
                                    msg = "Cannot delete user - user not found. Already deleted?";
                                    theCompletionHandler.onCompletion(msg);
                                    break;

                                // Deletion needs a fresh sign-in. The user is signed out and the
                                // pending UID is left set, so the deletion can be repeated after
                                // signing in again.
                                case "ERROR_REQUIRES_RECENT_LOGIN":
                                    firebaseAuth.signOut();
                                    theCompletionHandler.onCompletion(msg);
                                    break;

                                default:
                                    theCompletionHandler.onCompletion(msg);
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Reassigns the current user's cloud assets to another account.
     */
    public void reassignAccountOwnership(String theNewUserId, String theDisplayName, String theEmail, FirebaseCommandFinishedHandler theCompletionHandler) {
        // Name-based updates run only with a non-null display name, and the purchases update only
        // with a non-null email. Each started update enters reassignAccountGroup once and leaves
        // in its callback.
        final String newUserId = theNewUserId;
        if (theDisplayName != null) {

            reassignAccountGroup.enter();
            updateSignatureOnAllCloudContent(theDisplayName, newUserId, () -> {
                XLog.tag(TAG).v("Updated signature on cloud content.");
                reassignAccountGroup.leave();
            });

            reassignAccountGroup.enter();
            updateSignatureOnAllCloudContentReferences(theDisplayName, newUserId, () -> {
                XLog.tag(TAG).v("Updated signature on cloud content references.");
                reassignAccountGroup.leave();
            });

            reassignAccountGroup.enter();
            updateSignatureOnAllCloudTracks(theDisplayName, newUserId, () -> {
                XLog.tag(TAG).v("Updated signature on cloud tracks.");
                reassignAccountGroup.leave();
            });
        }
        if (theEmail != null) {

            reassignAccountGroup.enter();
            updateSignatureOnAllCloudPurchases(theEmail, newUserId, () -> {
                XLog.tag(TAG).v("Updated signature on cloud purchases.");
                reassignAccountGroup.leave();
            });
        }
        // Registered after all enters of this call; if both arguments are null, no update was
        // entered. The group is a field, so concurrent calls share one count.
        reassignAccountGroup.notify(theCompletionHandler::onFinished);
    }


    /**
     * Updates all cloud tracks with new signature.
     * @param theNewUsersDisplayName - New account user display name
     * @param theUid - Account ID
     * @param theCompletionHandler - Callback
     */
    public void updateSignatureOnAllCloudTracks(String theNewUsersDisplayName, String theUid, FirebaseCommandFinishedHandler theCompletionHandler) {
        // Moves ownership of every non-deleted track created by the current user: each document
        // gets the new display name and UID merged in, plus a fresh lastUpdatedDate.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser != null) {
            String currentUserUid = mCurrentUser.getUid();
            FirebaseFirestore db = getDataStore();

            db.collection("tracks")
                    .whereEqualTo("createdByUID", currentUserUid)
                    .whereEqualTo("deleted", false)
                    .get()
                    .addOnCompleteListener(theTask -> {
                        if (theTask.isSuccessful()) {

                            for (DocumentSnapshot doc : theTask.getResult().getDocuments()) {

                                // Epoch milliseconds stored as a number, whereas content documents
                                // receive a Firestore Timestamp in lastSaved.
                                long lastSaved = System.currentTimeMillis();
                                DocumentReference ref = db.collection("tracks").document(doc.getId());

                                cloudTracksGroup.enter();
                                Map<String, Object> trackData = new HashMap<>();
                                trackData.put("createdByDisplayName", theNewUsersDisplayName);
                                trackData.put("createdByUID", theUid);
                                trackData.put("lastUpdatedDate", lastSaved);
                                // SetOptions.merge() writes only these three fields and keeps the
                                // rest of the track document.
                                ref.set(trackData, SetOptions.merge())
                                        .addOnCompleteListener(theOtherTask -> {
                                            if (theOtherTask.isSuccessful()) {
                                                XLog.tag(TAG).v("Document successfully updated");
                                            } else {
                                                ProcessedFirebaseError err = new ProcessedFirebaseError(theOtherTask);
                                                String msg = "Error updating document: " + err.getErrorDesc();
                                                XLog.tag(TAG).v(msg);
                                            }
                                            // Left whether or not the merge succeeded; failures
                                            // are only logged, so a partial reassignment still
                                            // completes.
                                            cloudTracksGroup.leave();
                                        });
                            }
                            // notify is registered after the loop has entered once per document.
                            // With an empty result, nothing is entered before it.
                            cloudTracksGroup.notify((theCompletionHandler::onFinished));
                        } else {
                            ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
                            String msg = "Error retrieving documents: " + err.getErrorDesc();
                            XLog.tag(TAG).v(msg);
                            // A failed query still reports finished, so the caller's group is not
                            // left waiting on this step.
                            theCompletionHandler.onFinished();
                        }
                    });
        }
    }

    /**
     * Updates all cloud content with new signature.
     * @param theNewUsersDisplayName - New account user display name
     * @param theUid - Account ID
     * @param theCompletionHandler - Callback
     */
    public void updateSignatureOnAllCloudContent(String theNewUsersDisplayName, String theUid, FirebaseCommandFinishedHandler theCompletionHandler) {

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser != null) {
            String currentUserUid = mCurrentUser.getUid();
            FirebaseFirestore db = getDataStore();

            // No deleted filter, so tombstoned content documents also receive the new UID and
            // name.
            db.collection("content")
                    .whereEqualTo("createdByUID", currentUserUid)
                    .get()
                    .addOnCompleteListener(theTask -> {
                        if (theTask.isSuccessful()) {


                            for (DocumentSnapshot doc : theTask.getResult().getDocuments()) {

                                // A separate Timestamp is taken for each document, so lastSaved
                                // values can differ slightly across one reassignment.
                                Date today = new Date();
                                Timestamp saveDate = new Timestamp(today);
                                DocumentReference ref = db.collection("content").document(doc.getId());
                                cloudContentGroup.enter();
                                Map<String, Object> data = new HashMap<>();
                                data.put("createdByDisplayName", theNewUsersDisplayName);
                                data.put("createdByUID", theUid);
                                data.put("lastSaved", saveDate);

                                ref.set(data, SetOptions.merge())
                                        .addOnCompleteListener(theOtherTask -> {
                                            if (theOtherTask.isSuccessful()) {
                                                XLog.tag(TAG).v("Document successfully updated");
                                            } else {
                                                ProcessedFirebaseError err = new ProcessedFirebaseError(theOtherTask);
                                                String msg = "Error updating document: " + err.getErrorDesc();
                                                XLog.tag(TAG).v(msg);
                                            }
                                            cloudContentGroup.leave();
                                        });
                            }
                            cloudContentGroup.notify(theCompletionHandler::onFinished);
                        } else {
                            ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
                            String msg = "Error retrieving documents: " + err.getErrorDesc();
                            XLog.tag(TAG).v(msg);
                            theCompletionHandler.onFinished();
                        }
                    });
        }
    }


    /**
     * Updates the content of all shared content references with new signature.
     * @param theNewUsersDisplayName - New account user display name
     * @param theUid - Account ID
     * @param theCompletionHandler - Callback
     */
    public void updateSignatureOnAllCloudContentReferences(String theNewUsersDisplayName, String theUid, FirebaseCommandFinishedHandler theCompletionHandler) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser != null) {
            String currentUserUid = mCurrentUser.getUid();
            FirebaseFirestore db = getDataStore();

            // Shared references get only the two ownership fields, with no timestamp.
            db.collection("sharedContentRefs")
                    .whereEqualTo("createdByUID", currentUserUid)
                    .get()
                    .addOnCompleteListener(theTask -> {
                        if (theTask.isSuccessful()) {

                            for (DocumentSnapshot doc : theTask.getResult().getDocuments()) {

                                DocumentReference ref = db.collection("sharedContentRefs").document(doc.getId());

                                cloudContentReferencesGroup.enter();
                                Map<String, Object> data = new HashMap<>();
                                data.put("createdByDisplayName", theNewUsersDisplayName);
                                data.put("createdByUID", theUid);

                                ref.set(data, SetOptions.merge())
                                        .addOnCompleteListener(theOtherTask -> {
                                            if (theOtherTask.isSuccessful()) {
                                                XLog.tag(TAG).v("Document successfully updated");
                                            } else {
                                                ProcessedFirebaseError err = new ProcessedFirebaseError(theOtherTask);
                                                String msg = "Error updating document: " + err.getErrorDesc();
                                                XLog.tag(TAG).v(msg);
                                            }
                                            cloudContentReferencesGroup.leave();
                                        });
                            }
                            cloudContentReferencesGroup.notify(theCompletionHandler::onFinished);
                        } else {
                            ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
                            String msg = "Error retrieving documents: " + err.getErrorDesc();
                            XLog.tag(TAG).v(msg);
                            theCompletionHandler.onFinished();
                        }
                    });
        }
    }

    /**
     * Reassigns all cloud purchases to another account
     * @param theNewUsersEmail - New account email
     * @param theUid - Account ID
     * @param theCompletionHandler - Callback
     */
    public void updateSignatureOnAllCloudPurchases(String theNewUsersEmail, String theUid, FirebaseCommandFinishedHandler theCompletionHandler) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser != null) {
            String currentUserUid = mCurrentUser.getUid();
            FirebaseFirestore db = getDataStore();

            // Purchases are matched on userId rather than createdByUID, and receive the new email
            // and userId, the fields getCloudProductExpiration searches by.
            db.collection("purchases")
                    .whereEqualTo("userId", currentUserUid)
                    .get()
                    .addOnCompleteListener(theTask -> {
                        if (theTask.isSuccessful()) {

                            for (DocumentSnapshot doc : theTask.getResult().getDocuments()) {

                                DocumentReference ref = db.collection("purchases").document(doc.getId());

                                cloudPurchasesGroup.enter();
                                Map<String, Object> data = new HashMap<>();
                                data.put("email", theNewUsersEmail);
                                data.put("userId", theUid);

                                ref.set(data, SetOptions.merge())
                                        .addOnCompleteListener(theOtherTask -> {
                                            if (theOtherTask.isSuccessful()) {
                                                XLog.tag(TAG).v("Document successfully updated");
                                            } else {
                                                ProcessedFirebaseError err = new ProcessedFirebaseError(theOtherTask);
                                                String msg = "Error updating document: " + err.getErrorDesc();
                                                XLog.tag(TAG).v(msg);
                                            }
                                            cloudPurchasesGroup.leave();
                                        });
                            }
                            cloudPurchasesGroup.notify(theCompletionHandler::onFinished);
                        } else {
                            // Unlike the other three update methods, this failure branch only logs
                            // and does not call onFinished.
                            ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
                            String msg = "Error retrieving documents: " + err.getErrorDesc();
                            XLog.tag(TAG).v(msg);
                        }
                    });
        }
    }

    // endregion

    // region Device registration

    public void retrieveUserTracks(boolean maySkipCommand, FirebaseCompletionListHandler theCompletionHandler) {
        // Reports the document ids of the current user's non-deleted tracks. The handler gets an
        // empty list when no one is signed in or the query fails, so an empty list alone does not
        // distinguish these cases from having no tracks.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        ArrayList<String> trackList = new ArrayList<>();

        if (mCurrentUser != null) {
            String currentUserUid = mCurrentUser.getUid();
            FirebaseFirestore db = getDataStore();

            db.collection("tracks")
                    .whereEqualTo("createdByUID", currentUserUid)
                    .whereEqualTo("deleted", false)
                    .get()
                    .addOnCompleteListener(theTask -> {
                        if (theTask.isSuccessful()) {

                            for (DocumentSnapshot doc : theTask.getResult().getDocuments()) {
                                trackList.add(doc.getId());
                            }

                            theCompletionHandler.onCompletion(trackList);

                        } else {
                            ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
                            String msg = "Error retrieving documents: " + err.getErrorDesc();
                            XLog.tag(TAG).v(msg);
                            theCompletionHandler.onCompletion(trackList);
                        }
                    });
        } else {
            theCompletionHandler.onCompletion(trackList);
        }
    }

    /**
     * Sets the boolean field "deleted" to true on the track document named by cloudRef.
     */
    public void markTrackAsDeleted(String cloudRef, FirebaseSuccessFailHandler theCompletionHandler) {
        markTrack("deleted", cloudRef, theCompletionHandler);
    }

    /**
     * Sets a boolean field of a track document to true.
     *
     * @param collectionName          - field to set
     * @param trackCloudRef           - document to set
     * @param theCompletionHandler    - callback
     */
    private void markTrack(String collectionName, String trackCloudRef, FirebaseSuccessFailHandler theCompletionHandler) {
        // The first parameter names the field to set, not a collection. Firestore's update fails
        // when the document does not exist, which reaches onFailure. When no one is signed in, no
        // callback runs.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser(); //check if user logged in
        if (mCurrentUser != null) {
            FirebaseFirestore db = getDataStore();
            DocumentReference docRef = db.collection("tracks").document(trackCloudRef);
            Map<String, Object> data = new HashMap<>();
            data.put(collectionName, true);

            docRef.update(data).addOnCompleteListener(theTask -> {
                if (theTask.isSuccessful()) {
                    theCompletionHandler.onSuccess();
                } else {
                    theCompletionHandler.onFailure();
                }
            });
        }
    }

    /**
     * Returns ids of all content documents created by the current user, including tombstoned ones,
     * since no deleted filter is applied. On failure or with no user, the handler gets an empty
     * list.
     */
    public void getAllUserContent(boolean maySkipCommand, FirebaseCompletionListHandler theCompletionHandler) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        ArrayList<String> fileList = new ArrayList<>();

        if (mCurrentUser != null) {
            String currentUserUid = mCurrentUser.getUid();
            FirebaseFirestore db = getDataStore();

            db.collection("content")
                    .whereEqualTo("createdByUID", currentUserUid)
                    .get()
                    .addOnCompleteListener(theTask -> {
                        if (theTask.isSuccessful()) {

                            for (DocumentSnapshot doc : theTask.getResult().getDocuments()) {
                                fileList.add(doc.getId());
                            }

                            theCompletionHandler.onCompletion(fileList);

                        } else {
                            ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
                            String msg = "Error retrieving documents: " + err.getErrorDesc();
                            XLog.tag(TAG).v(msg);
                            theCompletionHandler.onCompletion(fileList);
                        }
                    });
        } else {
            theCompletionHandler.onCompletion(fileList);
        }
    }


    /**
     * Writes to users/{currentUserUid} without checking who is signed in. Merge mode plus the null
     * checks mean a null argument leaves the existing field untouched; for example, getUserData
     * passes a null device id, so androidPurchaseKey is kept.
     */
    void registerUser(String currentUserUid, String theEmail, String theDeviceId, Long theLaunchCount, UserRegisteredHandler theCompletionHandler) {
        final FirebaseFirestore db = getDataStore();

        Map<String, Object> data = new HashMap<>();

        if (theEmail != null)
            data.put("email", theEmail);

        if (theDeviceId != null)
            data.put("androidPurchaseKey", theDeviceId);

        if (theLaunchCount != null)
            data.put("androidLaunchCount", theLaunchCount);

        db.collection("users").document(currentUserUid).set(data, SetOptions.merge())
                .addOnSuccessListener(theVoid -> {
                    XLog.tag(TAG).d("Document successfully written! - User registered");

                    // Reports only whether the write succeeded; the merged document is not read
                    // back.
                    theCompletionHandler.onUserRegistered(true);
                })
                .addOnFailureListener(theE -> {
                    XLog.tag(TAG).d("Error writing document", theE);
                    theCompletionHandler.onUserRegistered(false);
                });
    }

    /**
     * Calls back with the stored androidLaunchCount, or null when the document holds no data or
     * lacks that field. Firestore returns whole numbers as Long, which is why the cast is to Long.
     * A failed read or no signed-in user produces no callback.
     */
    void getUserData(UserDataHandler theCompletionHandler) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser != null) {
            String currentUserUid = mCurrentUser.getUid();
            FirebaseFirestore db = getDataStore();
            final DocumentReference mDocRef = db.collection("users").document(currentUserUid);
            mDocRef.get().addOnCompleteListener(theTask -> {
                if (theTask.isSuccessful()) {
                    DocumentSnapshot document = theTask.getResult();
                    if (document.exists()) {
                        Map<String, Object> userData = document.getData();
                        // getData returns null for a missing document; an existing but empty
                        // document is also reported as null.
                        if ((userData == null) || (userData.size() <= 0)) {
                            theCompletionHandler.onReceivedUserData(null);
                        } else {
                            Long androidLaunchCount = (Long) userData.get("androidLaunchCount");
                            theCompletionHandler.onReceivedUserData(androidLaunchCount);
                        }
                    } else {
                        XLog.tag(TAG).d("No such document");
                        // First time this UID is seen: the document is created with the user's
                        // email, or a placeholder when there is none, and a launch count of 0.
                        String email = mCurrentUser.getEmail();
                        if (email == null)
                            email = "No Email Registered";
                        Long androidLaunchCount = 0L;
                        registerUser(currentUserUid, email, null, androidLaunchCount, userRegistered -> {
                            // Reports 0 whether or not registerUser's write succeeded; the boolean
                            // result is not examined.
                            theCompletionHandler.onReceivedUserData(androidLaunchCount);
                        });
                    }
                } else {
                    ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
                    String msg = "Error retrieving documents: " + err.getErrorDesc();
                    XLog.tag(TAG).d(msg);
                }
            });
        }
    }

    /**
     * Registers a device under the user document and increments the user's launch count,
     * once per launch.
     *
     * @param theCurrentUserUid The UID of the current user
     * @param theSerialNumber   The device ID
     * @param theDeviceLocale   The device locale
     */
    void registerDevice(String theCurrentUserUid, String theSerialNumber, String theDeviceLocale) {
        // The launch-count increment and the device write both run only on the first call per
        // process. Which user or device is passed on later calls does not matter.
        final FirebaseFirestore db = getDataStore();

        if (!deviceRegisteredThisLaunch) {
            // FieldValue.increment adds 1 on the server, so concurrent launches do not overwrite
            // each other's counts. update requires the users document to exist, and its result is
            // not observed.
            db.collection("users").document(theCurrentUserUid)
                    .update("androidLaunchCount", FieldValue.increment(1L));

            // Local time without a zone, unlike the deletedOn strings, which append one.
            String dateLastConnected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            Map<String, Object> data = new HashMap<>();
            data.put("deviceId", theSerialNumber);
            data.put("platform", "Android");
            data.put("lastConnected", dateLastConnected);
            data.put("locale", theDeviceLocale);
            data.put("androidVersion", Build.VERSION.RELEASE);
            data.put("deviceType", DeviceName.getDeviceName());
            // One document per device, keyed by serial number, under the user's registeredDevices
            // subcollection. Merge mode keeps any fields not in this map.
            db.collection("users").document(theCurrentUserUid).collection("registeredDevices")
                    .document(theSerialNumber).set(data, SetOptions.merge())
                    .addOnSuccessListener(theVoid -> XLog.tag(TAG).d("Document successfully written! - Device registered"))
                    .addOnFailureListener(theE -> XLog.tag(TAG).d("Error writing document", theE));
            // Set as soon as the writes are started, not when they succeed, so a failed write is
            // not retried during this process.
            deviceRegisteredThisLaunch = true;
        }
    }

    /**
     * Registers the full app purchase under the device serial number. It returns without calling
     * the handler when Content.licensedUserId is empty or when the UID or serial number is null.
     */
    public void registerFullDeluxeApp(final String theCurrentUserUid, String theEmail, final String theSerialNumber, final RegisterPurchaseHandler theCompletionHandler) {
        final String mLicensedUserId = Content.licensedUserId;
        if (mLicensedUserId.isEmpty()) {
            return;
        }

        final FirebaseFirestore db = getDataStore();

        if ((theCurrentUserUid == null) || (theSerialNumber == null)) {
            return;
        }

        // Written as the purchase's productId and used to match existing records. The lookup
        // passes a null order id, so it matches on purchaseKey alone.
        final String BUNDLE_ID = "com.lannonia.lightdj.demo";
        isSoftwareAlreadyRegistered(theCurrentUserUid, theSerialNumber, null, BUNDLE_ID,
                (isRegistered, theDbEmail, theDbUserUid, mostRecent) -> {

                    // A new record is written only when no other holder was found and the current
                    // user does not already hold this product. When the user already holds it and
                    // nobody else does, neither branch runs and the handler is not called.
                    if ((theDbEmail == null) && (!isRegistered)) {
                        // Accounts on this test-lab email domain are reported as registered
                        // without writing a document.
                        if (!theEmail.contains("@cloudtestlabaccounts.com")) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("userId", theCurrentUserUid);
                            data.put("email", theEmail);
                            data.put("purchaseKey", theSerialNumber);
                            data.put("expiresOn", "" + fullPurchaseFakeExpirationMs);
                            data.put("deviceId", theSerialNumber);
                            data.put("productId", BUNDLE_ID);
                            data.put("licenseUserId", mLicensedUserId);
                            // Document id is the serial number, so re-registration from the same
                            // device merges into the same purchases document.
                            db.collection("purchases").document(theSerialNumber).set(data, SetOptions.merge())
                                    .addOnSuccessListener(theVoid -> {
                                        XLog.tag(TAG).d("Document successfully written! - Full Deluxe registered");
                                        theCompletionHandler.onRegisterPurchaseProcessed(true, null, null);
                                    })
                                    .addOnFailureListener(theE -> {
                                        XLog.tag(TAG).d("Error writing document", theE);
                                        theCompletionHandler.onRegisterPurchaseProcessed(false, null, null);
                                    });
                        } else {
                            Log.v(TAG, "Document not written! - Ignored Google Play test account");
                            theCompletionHandler.onRegisterPurchaseProcessed(true, null, null);
                        }
                    } else if (theDbEmail != null) {
                        XLog.tag(TAG).d("Notify another user is registered: " + theDbEmail);
                        theCompletionHandler.onRegisterPurchaseProcessed(false, theDbEmail, theDbUserUid);
                    }
                });
    }

    /**
     * Update a purchase document to register an iap purchase.
     *
     * @param theCurrentUserUid The UID of the current user
     * @param theSerialNumber   The purchase key
     */
    void registerPurchase(final String theCurrentUserUid, String theEmail, final String theSerialNumber, final String productId, final ProductPurchase iapPurchase, final RegisterPurchaseHandler theCompletionHandler) {
        // Same early return as registerFullDeluxeApp: an empty Content.licensedUserId ends the
        // call silently.
        final String mLicensedUserId = Content.licensedUserId;
        if (mLicensedUserId.isEmpty()) {
            return;
        }

        final FirebaseFirestore db = getDataStore();

        // Without a Play purchase object, the product id doubles as the order id. For example,
        // iapPurchase == null and productId "X" give a document with id "X" and orderId "X".
        String orderId;
        if (iapPurchase != null)
            orderId = iapPurchase.getOrderId();
        else
            orderId = productId;

        final String finalOrderId = orderId;

        // A null productId, or a null order id from the purchase, skips registration with no
        // callback.
        if ((productId != null) && (finalOrderId != null)) {
            isSoftwareAlreadyRegistered(theCurrentUserUid, theSerialNumber, finalOrderId, productId,
                    (isRegistered, theDbEmail, theDbUserUid, mostRecent) -> {

                        if ((theDbEmail == null) && (!isRegistered)) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("userId", theCurrentUserUid);
                            data.put("email", theEmail);
                            data.put("purchaseKey", theSerialNumber);
                            data.put("expiresOn", "" + fullPurchaseFakeExpirationMs);
                            data.put("orderId", finalOrderId);
                            data.put("productId", productId);
                            data.put("licenseUserId", mLicensedUserId);

                            // Optional purchase fields are copied only when present, so merging
                            // never writes nulls over values already stored.
                            if (iapPurchase != null) {
                                Long purchaseTimeMillis = iapPurchase.getPurchaseTimeMillis();
                                if (purchaseTimeMillis != null)
                                    data.put("purchaseTimeMillis", purchaseTimeMillis);

                                String kind = iapPurchase.getKind();
                                if (kind != null)
                                    data.put("kind", kind);

                                Integer purchaseType = iapPurchase.getPurchaseType();
                                if (purchaseType != null)
                                    data.put("purchaseType", purchaseType);

                                String developerPayload = iapPurchase.getDeveloperPayload();
                                if (developerPayload != null)
                                    data.put("developerPayload", developerPayload);

                                Integer acknowledgementState = iapPurchase.getAcknowledgementState();
                                if (acknowledgementState != null)
                                    data.put("acknowledgementState", acknowledgementState);

                                Integer consumptionState = iapPurchase.getConsumptionState();
                                if (consumptionState != null)
                                    data.put("consumptionState", consumptionState);

                                Integer purchaseState = iapPurchase.getPurchaseState();
                                if (purchaseState != null)
                                    data.put("purchaseState", purchaseState);
                            }
                            // Keyed by order id, unlike registerFullDeluxeApp, which keys by
                            // serial number.
                            db.collection("purchases").document(finalOrderId).set(data, SetOptions.merge())
                                    .addOnSuccessListener(theVoid -> {
                                        XLog.tag(TAG).d("Document successfully written! - Full product registered");
                                        theCompletionHandler.onRegisterPurchaseProcessed(true, null, null);
                                    })
                                    .addOnFailureListener(theE -> {
                                        XLog.tag(TAG).d("Error writing document", theE);
                                        theCompletionHandler.onRegisterPurchaseProcessed(false, null, null);
                                    });
                        } else if (theDbEmail != null) {
                            XLog.tag(TAG).d("Notify another user is registered: " + theDbEmail);
                            theCompletionHandler.onRegisterPurchaseProcessed(false, theDbEmail, theDbUserUid);
                        }
                    });
        }
    }

    /**
     * Update a purchase document to register an iap subscription.
     *
     * @param theCurrentUserUid The UID of the current user
     * @param theSerialNumber   The purchase key
     */
    void registerNativeSubscription(final String theCurrentUserUid, final String theEmail, final String theSerialNumber, final String theProductId, final SubscriptionPurchase iapSubscription, final RegisterPurchaseHandler theCompletionHandler) {
        // iapSubscription must be non-null, as it is dereferenced below. An empty licensed user id
        // returns without a callback.
        final String mLicensedUserId = Content.licensedUserId;
        if (mLicensedUserId.isEmpty()) {
            return;
        }

        final FirebaseFirestore db = getDataStore();

        final Long expiryTimeMillis = iapSubscription.getExpiryTimeMillis();
        final String orderId = iapSubscription.getOrderId();


        // Registration needs a product id, an expiry and an order id. Without any of them, the
        // call ends silently.
        if ((theProductId != null) && (expiryTimeMillis != null) && (orderId != null)) {
            long today = System.currentTimeMillis();
            // Only subscriptions whose expiry is still after the current clock time are written.
            // An expired one is logged and the handler is not called.
            if (expiryTimeMillis > today) {
                isSoftwareAlreadyRegistered(theCurrentUserUid, theSerialNumber, orderId, theProductId,
                        (isRegistered, theDbEmail, theDbUserUid, mostRecent) -> {

                            if ((theDbEmail == null) && (!isRegistered)) {

                                // Human-readable copy of the expiry in the device's local time,
                                // stored next to the numeric values.
                                String expiresOnString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .format(new Date(expiryTimeMillis));

                                Map<String, Object> data = new HashMap<>();
                                data.put("userId", theCurrentUserUid);
                                data.put("email", theEmail);
                                data.put("purchaseKey", theSerialNumber);
                                // expiresOn holds the expiry as a decimal string, the form
                                // Long.decode reads in the lookup methods; expiryTimeMillis keeps
                                // it as a number.
                                data.put("expiresOn", "" + expiryTimeMillis);
                                data.put("expiresOnLocalTime", expiresOnString);
                                data.put("orderId", orderId);
                                data.put("expiryTimeMillis", expiryTimeMillis);
                                data.put("productId", theProductId);
                                data.put("licenseUserId", mLicensedUserId);


                                // Each optional subscription field is added only when the Play
                                // object has it, so merging into an existing document leaves
                                // absent fields untouched.
                                String kind = iapSubscription.getKind();
                                if (kind != null)
                                    data.put("kind", kind);

                                Long startTimeMillis = iapSubscription.getStartTimeMillis();
                                if (startTimeMillis != null)
                                    data.put("startTimeMillis", startTimeMillis);

                                Boolean autoRenewing = iapSubscription.getAutoRenewing();
                                if (autoRenewing != null)
                                    data.put("autoRenewing", autoRenewing);

                                Long autoResumeTimeMillis = iapSubscription.getAutoResumeTimeMillis();
                                if (autoResumeTimeMillis != null)
                                    data.put("autoResumeTimeMillis", autoResumeTimeMillis);

                                String priceCurrencyCode = iapSubscription.getPriceCurrencyCode();
                                if (priceCurrencyCode != null)
                                    data.put("priceCurrencyCode", priceCurrencyCode);

                                Long priceAmountMicros = iapSubscription.getPriceAmountMicros();
                                if (priceAmountMicros != null)
                                    data.put("priceAmountMicros", priceAmountMicros);

                                String countryCode = iapSubscription.getCountryCode();
                                if (countryCode != null)
                                    data.put("countryCode", countryCode);

                                String developerPayload = iapSubscription.getDeveloperPayload();
                                if (developerPayload != null)
                                    data.put("developerPayload", developerPayload);

                                Integer paymentState = iapSubscription.getPaymentState();
                                if (paymentState != null)
                                    data.put("paymentState", paymentState);

                                Integer cancelReason = iapSubscription.getCancelReason();
                                if (cancelReason != null)
                                    data.put("cancelReason", cancelReason);

                                Long userCancellationTimeMillis = iapSubscription.getUserCancellationTimeMillis();
                                if (userCancellationTimeMillis != null)
                                    data.put("userCancellationTimeMillis", userCancellationTimeMillis);

                                String linkedPurchaseToken = iapSubscription.getLinkedPurchaseToken();
                                if (linkedPurchaseToken != null)
                                    data.put("linkedPurchaseToken", linkedPurchaseToken);

                                Integer purchaseType = iapSubscription.getPurchaseType();
                                if (purchaseType != null)
                                    data.put("purchaseType", purchaseType);

                                String profileName = iapSubscription.getProfileName();
                                if (profileName != null)
                                    data.put("profileName", profileName);

                                String profileId = iapSubscription.getProfileId();
                                if (profileId != null)
                                    data.put("profileId", profileId);

                                String emailAddress = iapSubscription.getEmailAddress();
                                if (emailAddress != null)
                                    data.put("emailAddress", emailAddress);

                                String givenName = iapSubscription.getGivenName();
                                if (givenName != null)
                                    data.put("givenName", givenName);

                                String familyName = iapSubscription.getFamilyName();
                                if (familyName != null)
                                    data.put("familyName", familyName);

                                Integer acknowledgementState = iapSubscription.getAcknowledgementState();
                                if (acknowledgementState != null)
                                    data.put("acknowledgementState", acknowledgementState);


                                // Keyed by the subscription's order id, so a renewal reported with
                                // the same order id merges into the same document.
                                db.collection("purchases").document(orderId).set(data, SetOptions.merge())
                                        .addOnSuccessListener(theVoid -> {
                                            XLog.tag(TAG).d("Document successfully written! - Subscription registered");
                                            theCompletionHandler.onRegisterPurchaseProcessed(true, null, null);
                                        })
                                        .addOnFailureListener(theE -> {
                                            XLog.tag(TAG).d("Error writing document", theE);
                                            theCompletionHandler.onRegisterPurchaseProcessed(false, null, null);
                                        });
                            } else if (theDbEmail != null) {
                                XLog.tag(TAG).d("Notify another user is registered: " + theDbEmail);
                                theCompletionHandler.onRegisterPurchaseProcessed(false, theDbEmail, theDbUserUid);
                            }
                        });
            } else {
                XLog.tag(TAG).d("Skipping registering expired product.");
            }
        }
    }


    /**
     * Looks up purchases with the given purchase key (and order id, if given) and determines
     * whether the product is already registered to the current user or to another user.
     *
     * @param theCurrentUserUid              The UID of the current user
     * @param theSerialNumber                The purchase key
     * @param theOrderId                     The order id, or null to match by purchase key only
     * @param theBundleId                    The product id
     * @param theIsSoftwareAlreadyRegistered Receives the registration result.
     */
    private void isSoftwareAlreadyRegistered(final String theCurrentUserUid, final String theSerialNumber, final String theOrderId, final String theBundleId, final IsSoftwareRegisteredHandler theIsSoftwareAlreadyRegistered) {

        // Without a signed-in user no query runs and the handler is never called, so the register
        // methods that depend on it also stay silent.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser != null) {
            FirebaseFirestore db = getDataStore();
            CollectionReference ref = db.collection("purchases");
            // With an order id, a document must match both purchaseKey and orderId. Without one,
            // as registerFullDeluxeApp calls it, any document with the purchase key matches.
            if (theOrderId != null) {
                ref
                        .whereEqualTo("purchaseKey", theSerialNumber)
                        .whereEqualTo("orderId", theOrderId)
                        .get()
                        .addOnCompleteListener(theTask ->
                                processIsSoftwareAlreadyRegistered(theCurrentUserUid, theBundleId, theTask, theIsSoftwareAlreadyRegistered));
            } else {
                ref
                        .whereEqualTo("purchaseKey", theSerialNumber)
                        .get()
                        .addOnCompleteListener(theTask ->
                                processIsSoftwareAlreadyRegistered(theCurrentUserUid, theBundleId, theTask, theIsSoftwareAlreadyRegistered));
            }
        }
    }


    /**
     * Scans every matched purchase. isRegistered becomes true if any document has this UID and
     * product. The other-holder email and UID come from the last matching document owned by
     * someone else, since later matches overwrite earlier ones. mostRecent is the largest
     * expiresOn among all documents, whatever their owner or product, starting from 0.
     */
    private void processIsSoftwareAlreadyRegistered(String theCurrentUserUid, String gBundleId, Task<QuerySnapshot> theTask, IsSoftwareRegisteredHandler theIsSoftwareAlreadyRegistered) {

        if (theTask.isSuccessful()) {
            boolean isRegistered = false;
            Long mostRecent = (long) 0;
            String dbEmail = null;
            String dbUser = null;
            for (QueryDocumentSnapshot document : theTask.getResult()) {
                Map<String, Object> purchase = document.getData();
                String dbUserId = (String) purchase.get("userId");
                String dbEmailTemp = (String) purchase.get("email");
                String dbProductId = (String) purchase.get("productId");
                String expriesOnString = (String) purchase.get("expiresOn");
                // A document without expiresOn is skipped entirely, including the ownership
                // checks, so it can neither mark the user registered nor reveal another holder.
                if (expriesOnString != null) {
                    // Long.decode reads the decimal strings the register methods write. A leading
                    // 0 or 0x would be read as octal or hex, and non-numeric text throws
                    // NumberFormatException.
                    Long expiresOn = Long.decode(expriesOnString);
                    if (theCurrentUserUid.equals(dbUserId) && gBundleId.equals(dbProductId)) {
                        XLog.tag(TAG).d("This user is already registered.");
                        isRegistered = true;
                    }
                    if ((dbUserId != null) && (!theCurrentUserUid.equals(dbUserId)) && gBundleId.equals(dbProductId)) {
                        //The purchase is not with current user but purchase is registered
                        if ((dbEmailTemp != null) && (dbEmailTemp.length() > 0) && dbEmailTemp.contains("@")) {
                            //Mask email address with regex
                            dbEmail = dbEmailTemp.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*");
                        } else {
                            // Emails without "@" are passed on unmasked.
                            dbEmail = dbEmailTemp;
                        }
                        // Only the first six characters of the other owner's UID are passed to the
                        // handler.
                        dbUser = dbUserId.substring(0, 6);
                        XLog.tag(TAG).d("Another user has already registered this purchase.");
                    }
                    if (expiresOn > mostRecent) {
                        mostRecent = expiresOn;
                        XLog.tag(TAG).v("Latest expiration date:" + mostRecent);
                    }
                } else {
                    XLog.tag(TAG).d("Error: Retreived document with no expiration date.");
                }
            }
            if ((!isRegistered) && (dbEmail == null)) {
                XLog.tag(TAG).d("This product is not registered.");
            }
            theIsSoftwareAlreadyRegistered.onIsSoftwareAlreadyRegisterProcessed(isRegistered, dbEmail, dbUser, mostRecent); // the email may not be the current one, purchase may be under another user.
        } else {
            ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
            String msg = "Error querying database: " + err.getErrorDesc();
            XLog.tag(TAG).d(msg);
        }

    }


    /**
     * Determines whether or not a user has an active registration.
     *
     * @param _tryByEmail Check the email associated to the registered account.If false, will check the current user UID.
     */
    void getCloudProductExpiration(boolean _tryByEmail, CheckCloudRegistrationHandler theCompletionHandler) {

        // Finds the latest expiry among the current user's non-revoked purchases whose productId
        // is in isValidProProduct's list, looking them up by email or by UID. The expiry is not
        // compared with the clock here; the handler receives it as is. A failed query or no
        // signed-in user produces no callback.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser(); //ok if null
        if (mCurrentUser != null) {

            FirebaseFirestore db = getDataStore();

            if (_tryByEmail) {
                String email = mCurrentUser.getEmail();
                // Matches purchases stamped with the signed-in email, which finds records written
                // under another UID with the same address.
                db.collection("purchases")
                        .whereEqualTo("email", email)
                        .get()
                        .addOnCompleteListener(theTask -> {
                            if (theTask.isSuccessful()) {
                                Long mostRecent = null;
                                String mostRecentProduct = null;
                                for (QueryDocumentSnapshot document : theTask.getResult()) {
                                    Map<String, Object> purchase = document.getData();
                                    String productId = (String) purchase.get("productId");
                                    // Documents with an absent or unlisted productId are ignored
                                    // before revocation and expiry are read.
                                    if ((productId != null) && (isValidProProduct(productId))) {
                                        Boolean revoked = (Boolean) purchase.get("revoked");
                                        // A missing revoked flag counts as not revoked; only an
                                        // explicit true excludes the document.
                                        if (revoked == null)
                                            revoked = false;
                                        String expiresOnString = (String) purchase.get("expiresOn");
                                        if ((!revoked) && (expiresOnString != null)) {
                                            Long expiresOn = Long.decode(expiresOnString);
                                            // Keeps the largest expiry and the product it belongs
                                            // to. For example, listed products at "300" and "900",
                                            // with the "900" one revoked, give onSuccess(300,
                                            // first product).
                                            if ((mostRecent == null) || (expiresOn > mostRecent)) {
                                                mostRecent = expiresOn;
                                                mostRecentProduct = productId;
                                            }
                                        }
                                    }
                                }
                                // mostRecent stays null when nothing qualified, which is reported
                                // as onProductNotRegisteredFailure rather than as success with no
                                // value.
                                if (mostRecent != null) {
                                    String msg = "Found expires on: " + mostRecent;
                                    XLog.tag(TAG).v(msg);
                                    theCompletionHandler.onSuccess(mostRecent, mostRecentProduct);
                                } else {
                                    XLog.tag(TAG).d("This product is not registered.");
                                    theCompletionHandler.onProductNotRegisteredFailure();
                                }
                            } else {
                                ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
                                String msg = "Error retrieving documents: " + err.getErrorDesc();
                                XLog.tag(TAG).d(msg);
                            }
                        });
            } else {
                // Same selection as the email branch, but matched on the userId field, which
                // reassignAccountOwnership rewrites when accounts merge.
                String userId = mCurrentUser.getUid();
                db.collection("purchases")
                        .whereEqualTo("userId", userId)
                        .get()
                        .addOnCompleteListener(theTask -> {
                            if (theTask.isSuccessful()) {
                                Long mostRecent = null;
                                String mostRecentProduct = null;
                                for (QueryDocumentSnapshot document : theTask.getResult()) {
                                    Map<String, Object> purchase = document.getData();
                                    String productId = (String) purchase.get("productId");
                                    if ((productId != null) && (isValidProProduct(productId))) {
                                        Boolean revoked = (Boolean) purchase.get("revoked");
                                        if (revoked == null) {
                                            revoked = false;
                                        }
                                        String expriesOnString = (String) purchase.get("expiresOn");
                                        if ((!revoked) && (expriesOnString != null)) {
                                            Long expiresOn = Long.decode(expriesOnString);
                                            if ((mostRecent == null) || (expiresOn > mostRecent)) {
                                                mostRecent = expiresOn;
                                                mostRecentProduct = productId;
                                            }
                                        }
                                    }
                                }
                                if (mostRecent != null) {
                                    String msg = "Found expires on: " + mostRecent;
                                    XLog.tag(TAG).v(msg);
                                    theCompletionHandler.onSuccess(mostRecent, mostRecentProduct);
                                } else {
                                    XLog.tag(TAG).d("This product is not registered.");
                                    theCompletionHandler.onProductNotRegisteredFailure();
                                }
                            } else {
                                ProcessedFirebaseError err = new ProcessedFirebaseError(theTask);
                                String msg = "Error retrieving documents: " + err.getErrorDesc();
                                XLog.tag(TAG).d(msg);
                            }
                        });
            }
        }
    }

    /**
     * Exact, case-sensitive match against a fixed list of product ids. Callers check for null
     * first, since a switch on a null String throws NullPointerException.
     */
    private boolean isValidProProduct(String theSku) {

        switch (theSku) {
            case "IAP5004":
            case "IAP5005":
            case "IAP5009":
            case "IAP5011":
            case "IAP5016":
            case "deluxe_monthly_3":
            case "com.nrthrnlights.LightDJ.sub.proannual":
            case "deluxe_yearly":
            case "everything_iap":
            case "deluxe_subscription":
            case "com.lannonia.lightdj":
            case "deluxe_subscription_annual":
            case "LegacyPro":
            case "Promo":
            case "com.nrthrnlights.LightDJ.sub.promonthly":
            case "LegacyDeluxe":
            case "com.kevinkolasinski.Light-DJ-Pro":
            case "deluxe_monthly":
                return true;
            default:
                return false;
        }
    }
    // endregion

    // region Dialogs
    public static void showMessagePrompt(Context theContext, String theTitle, String theMessage) {
        // Shows a dialog whose OK button has a null listener, so clicking it only dismisses. The
        // context must be able to host a dialog, as an Activity can, and the call must run on the
        // main thread.
        new MaterialAlertDialogBuilder(theContext)
                .setTitle(theTitle)
                .setMessage(theMessage)
                .setPositiveButton(theContext.getString(R.string.btn_ok), null)
                .show();

    }

    /**
     * Passes a null title, so the dialog shows only the message and the OK button.
     */
    public static void showMessagePrompt(Context theContext, String theMessage) {
        showMessagePrompt(theContext, null, theMessage);
    }

    // endregion

}
