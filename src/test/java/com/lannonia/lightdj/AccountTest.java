/*
 * Drives sign-in, account editing and buying through real activities under Robolectric, handing
 * each started intent on by hand: a click records the next activity in the caller's shadow, and
 * start() builds that activity from the recorded intent. signIn and signInOnTheScreen carry the
 * FirebaseUI flow from AuthUiActivity to StandInSignInActivity, back as an activity result, and on
 * to SignedInActivity. Every controller built by start() is kept in started so tearDown can
 * destroy it. tearDown then calls DemoAndPurchasesTest.restoreUnpaid to sign out and reset
 * billing, Firestore and Content state that all tests share. The main looper is idled after clicks
 * so posted work runs before the assertions.
 */
package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lannonia.lightdj.billing.BillingConstants;
import com.lannonia.lightdj.billing.ui.SubscriptionActivity;
import com.lannonia.lightdj.firebase.AuthUiActivity;
import com.lannonia.lightdj.firebase.PrivacyPolicyActivity;
import com.lannonia.lightdj.firebase.SignedInActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Sign-in through the FirebaseUI stand-in, the account screen, and buying on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Controllers in creation order, one per activity started through start(); tearDown destroys
     * them so no activity from one test outlives it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
        DemoAndPurchasesTest.restoreUnpaid();
    }

    /**
     * The setup screen's cloud button leads through the privacy policy to sign-in. Afterwards the
     * setup screen shows the display name and hides the cloud button. Tapping ldjnLayout while
     * signed in reaches AuthUiActivity, which forwards straight to SignedInActivity, and signing
     * out brings the cloud button back.
     */
    @Test
    public void signInFromSetupShowsTheUserThereUntilSignOut() {
        ActivityController<SetupActivity> setup = start(SetupActivity.class, null);
        setup.get().findViewById(R.id.cloudButton).performClick();
        PrivacyPolicyActivity policy = start(PrivacyPolicyActivity.class, shadowOf(setup.get()).getNextStartedActivity()).get();
        assertEquals(policy.getString(R.string.privacy_policy_name), policy.getSupportActionBar().getTitle().toString());
        policy.findViewById(R.id.acceptButton).performClick();

        SignedInActivity account = signIn(shadowOf(policy).getNextStartedActivity(), "ann@mail.example", "Ann");
        assertEquals("ann@mail.example", text(account, R.id.user_email));
        // Pausing and resuming the setup screen runs its resume handling again with the now
        // signed-in user; the name and visibility checks depend on that refresh.
        setup.pause().resume();
        assertEquals("Ann", text(setup.get(), R.id.user_display_name));
        assertEquals(View.GONE, setup.get().findViewById(R.id.cloudButton).getVisibility());
        setup.get().findViewById(R.id.ldjnLayout).performClick();
        policy = start(PrivacyPolicyActivity.class, shadowOf(setup.get()).getNextStartedActivity()).get();
        policy.findViewById(R.id.acceptButton).performClick();
        AuthUiActivity again = start(AuthUiActivity.class, shadowOf(policy).getNextStartedActivity()).get();
        // With a user already signed in, AuthUiActivity starts SignedInActivity directly and does
        // not ask for sign-in again.
        assertEquals(SignedInActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        account.findViewById(R.id.sign_out).performClick();
        // Idling lets work posted by the sign-out click run before the current user is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        setup.pause().resume();
        assertEquals(View.VISIBLE, setup.get().findViewById(R.id.cloudButton).getVisibility());
    }

    /**
     * Three documents, in tracks, content and sharedContentRefs, are written with the signed-in
     * user as creator. Renaming through the dialog must rewrite createdByDisplayName in each of
     * them, create no content document under the id r1, and show the new name on the account
     * screen.
     */
    @Test
    public void displayNameChangeRewritesTheOwnerFieldsInTheCloud() {
        SignedInActivity account = signIn(new Intent(RuntimeEnvironment.getApplication(), AuthUiActivity.class),
                "cat@mail.example", "Cat");
        Map<String, Object> owned = new HashMap<>();
        owned.put("createdByUID", FirebaseAuth.getInstance().getCurrentUser().getUid());
        owned.put("createdByDisplayName", "Cat");
        owned.put("deleted", false);
        // Each pair is a collection name and a document id; the same owner map is written to all
        // three.
        String[][] documents = {{"tracks", "t1"}, {"content", "c1"}, {"sharedContentRefs", "r1"}};
        for (String[] document : documents) {
            FirebaseFirestore.getInstance().collection(document[0]).document(document[1]).set(owned);
        }

        account.findViewById(R.id.setDisplayNameBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Cat Two");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] document : documents) {
            assertEquals("Cat Two", DemoAndPurchasesTest.document(document[0], document[1]).get("createdByDisplayName"));
        }
        // A null result shows that the rename touched only the existing documents and did not
        // create a content document named after the shared ref.
        assertNull(DemoAndPurchasesTest.document("content", "r1"));
        assertEquals("Cat Two", text(account, R.id.user_display_name));
    }

    /** Cancelling the delete-account confirmation (Back or a touch outside) hides the processing view again. */
    @Test
    public void cancellingTheDeleteConfirmationHidesTheProcessingView() {
        SignedInActivity account = signIn(new Intent(RuntimeEnvironment.getApplication(), AuthUiActivity.class),
                "dan@mail.example", "Dan");
        // The delete click shows processingLayout and opens a confirmation dialog, which the next
        // step cancels.
        account.findViewById(R.id.delete_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, account.findViewById(R.id.processingLayout).getVisibility());

        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, account.findViewById(R.id.processingLayout).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.signedInLayout).getVisibility());
    }

    /**
     * The setup screen's subscribe button opens SubscriptionActivity, and signing in from its menu
     * sets the licensed user id. Clicking Lifetime purchase alone leaves the app locked and the
     * screen open. Once a paid SKU_FULL purchase is added to the billing client, the app unlocks,
     * the screen finishes, and the purchase is registered in Firestore. The setup screen then
     * reports the app unlocked, and a shop opened again stays open.
     */
    @Test
    public void unpaidPurchaseStaysLockedAndATestPurchaseUnlocksAndIsRegistered() {
        ActivityController<SetupActivity> setup = start(SetupActivity.class, null);
        setup.get().findViewById(R.id.subscribeButton).performClick();
        // The intent is kept so the same shop can be opened a second time at the end.
        Intent shopIntent = shadowOf(setup.get()).getNextStartedActivity();
        SubscriptionActivity shop = start(SubscriptionActivity.class, shopIntent).get();

        shadowOf(shop).clickMenuItem(R.id.sign_in);
        signInOnTheScreen(shop, "bob@mail.example", "Bob");
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), Content.licensedUserId);
        // The purchase button is found by its label text, because the test has no id for it.
        find(shop.getWindow().getDecorView(), v -> v instanceof Button
                && "Lifetime purchase".contentEquals(((Button) v).getText())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Content.isAppUnlocked());
        assertFalse(shop.isFinishing());

        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, BillingConstants.SKU_FULL, "full-token", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Content.isAppUnlocked());
        assertTrue(shop.isFinishing());
        // The registered document's id is GPA. followed by the purchase token; it holds the
        // signed-in user as userId and the token as purchaseKey.
        Map<String, Object> registered = DemoAndPurchasesTest.document("purchases", "GPA.full-token");
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), registered.get("userId"));
        assertEquals("full-token", registered.get("purchaseKey"));
        setup.pause().resume();
        assertEquals(shop.getString(R.string.app_unlocked), text(setup.get(), R.id.cloudExpirationTxt));
        // Opening the shop again after the unlock does not finish it at once; only the purchase
        // arriving closed the first one.
        assertFalse(start(SubscriptionActivity.class, shopIntent).get().isFinishing());
    }

    /** AuthUiActivity -> the stand-in sign-in screen -> back with its result -> SignedInActivity. */
    private SignedInActivity signIn(Intent authUiIntent, String email, String name) {
        AuthUiActivity authUi = start(AuthUiActivity.class, authUiIntent).get();
        signInOnTheScreen(authUi, email, name);
        // The delivered result makes AuthUiActivity start SignedInActivity, which is built from
        // that recorded intent; idling then lets its posted loading run.
        SignedInActivity account = start(SignedInActivity.class, shadowOf(authUi).getNextStartedActivity()).get();
        shadowOf(Looper.getMainLooper()).idle();
        return account;
    }

    /** The stand-in sign-in screen that the activity asked for, its result handed back. */
    private void signInOnTheScreen(Activity caller, String email, String name) {
        // The caller must have started sign-in with a request code of zero or more; if no such
        // request is queued, request becomes null and the loop condition throws.
        ShadowActivity.IntentForResult request;
        do { // the application's plain startActivity calls are listed here too, with request code -1
            request = shadowOf(caller).getNextStartedActivityForResult();
        } while (request.requestCode < 0);
        // The screen is opened from a copy of the requested intent, while request.intent itself
        // goes to receiveResult below, which uses it to find the caller's request code.
        StandInSignInActivity screen = start(StandInSignInActivity.class, new Intent(request.intent)).get();
        ((EditText) screen.findViewById(StandInSignInActivity.ID_EMAIL)).setText(email);
        ((EditText) screen.findViewById(StandInSignInActivity.ID_NAME)).setText(name);
        ((EditText) screen.findViewById(StandInSignInActivity.ID_PASSWORD)).setText("secret");
        // The click sets the screen's result code and data; both are read from its shadow and
        // delivered to the caller as its activity result.
        screen.findViewById(StandInSignInActivity.ID_SIGN_IN).performClick();
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume so its views can be clicked;
     * every controller is recorded for tearDown.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first preorder search: the view itself is tested first, then each child in index
     * order, and the first match is returned, or null when nothing matches. For example, a decor
     * view holding one layout that holds a Button returns that Button.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        // The instanceof check in the loop condition ends the loop at once for plain views, which
        // have no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
