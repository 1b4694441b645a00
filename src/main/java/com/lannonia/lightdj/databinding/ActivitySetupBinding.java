/*
 * Binds the setup screen's inflated layout to typed view fields, so callers reach each view
 * through a field instead of calling findViewById. Both inflate overloads lead to bind, which
 * looks up every required child by resource id and fails fast if any one is absent. A successful
 * bind hands all found views to the private constructor, and the binding then only exposes them
 * through its final fields and getRoot. Instances come only from the static factories, because the
 * constructor is private.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

/**
 * Immutable holder for one inflated copy of R.layout.activity_setup; a new inflate or bind call
 * produces a separate binding with its own views.
 */
public final class ActivitySetupBinding implements ViewBinding {
    /**
     * Root of the bound hierarchy, typed as ScrollView because bind casts the view it receives to
     * that type.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Each public view field is final and set only in the constructor, so a holder sees the same
     * view instance for the binding's whole life; the field names are camelCase forms of the
     * layout ids, apart from the three user_ ids near the end.
     */
    @NonNull
    public final Switch autoStartHESwitch;

    @NonNull
    public final Button cloudButton;

    @NonNull
    public final TextView cloudExpirationTxt;

    /**
     * Held only as the container view; which fragment it shows is decided by the layout or by code
     * using the binding, not by anything in this class.
     */
    @NonNull
    public final FragmentContainerView connectionsFragment;

    @NonNull
    public final Button debugButton;

    @NonNull
    public final Switch debugSwitch;

    @NonNull
    public final Button emailButton;

    @NonNull
    public final ImageButton facebookButton;

    @NonNull
    public final ImageButton facebookGroupButton;

    @NonNull
    public final RelativeLayout fbGroupLayout;

    @NonNull
    public final Switch hueHttpSwitch;

    @NonNull
    public final Switch hueMdnsSwitch;

    @NonNull
    public final Switch hueUpnpSwitch;

    @NonNull
    public final ImageButton instagramButton;

    @NonNull
    public final TextView ldjnHeader;

    @NonNull
    public final LinearLayout ldjnLayout;

    @NonNull
    public final ImageButton newConnectionButton;

    @NonNull
    public final Switch nlConnectSwitch;

    @NonNull
    public final Switch photoSwitch;

    @NonNull
    public final ImageView rightArrowImage;

    @NonNull
    public final Button subscribeButton;

    /**
     * The numbered TextView fields are required exactly like the named views, so removing one of
     * these ids from the layout makes bind throw even if no code reads the field.
     */
    @NonNull
    public final TextView textView10;

    @NonNull
    public final TextView textView11;

    @NonNull
    public final TextView textView12;

    @NonNull
    public final TextView textView15;

    @NonNull
    public final TextView textView27;

    @NonNull
    public final TextView textView29;

    @NonNull
    public final TextView textView31;

    @NonNull
    public final TextView textView6;

    @NonNull
    public final TextView textView9;

    @NonNull
    public final RelativeLayout titleLayout;

    @NonNull
    public final ImageButton twitterButton;

    /**
     * Bound from R.id.user_display_name; the snake_case id is mapped to this camelCase field name,
     * and the same applies to userEmail and userProfilePicture.
     */
    @NonNull
    public final TextView userDisplayName;

    @NonNull
    public final TextView userEmail;

    @NonNull
    public final ImageView userProfilePicture;

    @NonNull
    public final TextView usersGroupText;

    private ActivitySetupBinding(@NonNull ScrollView rootView, @NonNull Switch autoStartHESwitch,
            @NonNull Button cloudButton, @NonNull TextView cloudExpirationTxt,
            @NonNull FragmentContainerView connectionsFragment, @NonNull Button debugButton,
            @NonNull Switch debugSwitch, @NonNull Button emailButton,
            @NonNull ImageButton facebookButton, @NonNull ImageButton facebookGroupButton,
            @NonNull RelativeLayout fbGroupLayout, @NonNull Switch hueHttpSwitch,
            @NonNull Switch hueMdnsSwitch, @NonNull Switch hueUpnpSwitch,
            @NonNull ImageButton instagramButton, @NonNull TextView ldjnHeader,
            @NonNull LinearLayout ldjnLayout, @NonNull ImageButton newConnectionButton,
            @NonNull Switch nlConnectSwitch, @NonNull Switch photoSwitch,
            @NonNull ImageView rightArrowImage, @NonNull Button subscribeButton,
            @NonNull TextView textView10, @NonNull TextView textView11, @NonNull TextView textView12,
            @NonNull TextView textView15, @NonNull TextView textView27, @NonNull TextView textView29,
            @NonNull TextView textView31, @NonNull TextView textView6, @NonNull TextView textView9,
            @NonNull RelativeLayout titleLayout, @NonNull ImageButton twitterButton,
            @NonNull TextView userDisplayName, @NonNull TextView userEmail,
            @NonNull ImageView userProfilePicture, @NonNull TextView usersGroupText) {
        this.rootView = rootView;
        this.autoStartHESwitch = autoStartHESwitch;
        this.cloudButton = cloudButton;
        this.cloudExpirationTxt = cloudExpirationTxt;
        this.connectionsFragment = connectionsFragment;
        this.debugButton = debugButton;
        this.debugSwitch = debugSwitch;
        this.emailButton = emailButton;
        this.facebookButton = facebookButton;
        this.facebookGroupButton = facebookGroupButton;
        this.fbGroupLayout = fbGroupLayout;
        this.hueHttpSwitch = hueHttpSwitch;
        this.hueMdnsSwitch = hueMdnsSwitch;
        this.hueUpnpSwitch = hueUpnpSwitch;
        this.instagramButton = instagramButton;
        this.ldjnHeader = ldjnHeader;
        this.ldjnLayout = ldjnLayout;
        this.newConnectionButton = newConnectionButton;
        this.nlConnectSwitch = nlConnectSwitch;
        this.photoSwitch = photoSwitch;
        this.rightArrowImage = rightArrowImage;
        this.subscribeButton = subscribeButton;
        this.textView10 = textView10;
        this.textView11 = textView11;
        this.textView12 = textView12;
        this.textView15 = textView15;
        this.textView27 = textView27;
        this.textView29 = textView29;
        this.textView31 = textView31;
        this.textView6 = textView6;
        this.textView9 = textView9;
        this.titleLayout = titleLayout;
        this.twitterButton = twitterButton;
        this.userDisplayName = userDisplayName;
        this.userEmail = userEmail;
        this.userProfilePicture = userProfilePicture;
        this.usersGroupText = usersGroupText;
    }

    /**
     * Covariant override of ViewBinding.getRoot that returns the ScrollView itself, so callers can
     * use scroll APIs without casting; this is the view an activity would pass to setContentView.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so the layout root gets no layout params from a
     * parent; suited to an activity content view rather than to inserting into an existing
     * container.
     */
    @NonNull
    public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent may be null only when attachToParent is false, because attaching calls
     * parent.addView directly.
     */
    @NonNull
    public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachment off, because LayoutInflater.inflate with attachment on
        // returns the parent instead of the layout root, and bind needs the root ScrollView.
        View root = inflater.inflate(R.layout.activity_setup, parent, false);
        // Attaches manually after inflation, which gives the same end result as attaching during
        // inflate while still keeping a reference to the layout root.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after any attachment, so the returned binding refers to views that are
        // already in the parent when attachToParent is true.
        return bind(root);
    }

    /**
     * Accepts a view already inflated from this layout; rootView itself must be a ScrollView and
     * must contain every required id among its descendants, otherwise this throws.
     */
    @NonNull
    public static ActivitySetupBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so the id of the lookup that failed is still in scope
        // after a break.
        int id;
        // Labeled block used as a single exit for all failed lookups: any break jumps past the
        // return to the shared error code below, avoiding a separate throw for each view.
        missingId: {
            // The id is stored before each lookup, so at a break it always holds the id that was
            // just not found.
            id = R.id.autoStartHESwitch;
            // ViewBindings.findChildViewById searches rootView's descendants for the id and
            // returns null when nothing matches, which triggers the break.
            Switch autoStartHESwitch = ViewBindings.findChildViewById(rootView, id);
            if (autoStartHESwitch == null) {
                break missingId;
            }

            id = R.id.cloudButton;
            Button cloudButton = ViewBindings.findChildViewById(rootView, id);
            if (cloudButton == null) {
                break missingId;
            }

            id = R.id.cloudExpirationTxt;
            TextView cloudExpirationTxt = ViewBindings.findChildViewById(rootView, id);
            if (cloudExpirationTxt == null) {
                break missingId;
            }

            id = R.id.connectionsFragment;
            // Checks run in field order and stop at the first absent view, so when several ids are
            // missing only the earliest one in this sequence is reported.
            FragmentContainerView connectionsFragment = ViewBindings.findChildViewById(rootView, id);
            if (connectionsFragment == null) {
                break missingId;
            }

            id = R.id.debugButton;
            Button debugButton = ViewBindings.findChildViewById(rootView, id);
            if (debugButton == null) {
                break missingId;
            }

            id = R.id.debugSwitch;
            Switch debugSwitch = ViewBindings.findChildViewById(rootView, id);
            if (debugSwitch == null) {
                break missingId;
            }

            id = R.id.emailButton;
            Button emailButton = ViewBindings.findChildViewById(rootView, id);
            if (emailButton == null) {
                break missingId;
            }

            id = R.id.facebookButton;
            ImageButton facebookButton = ViewBindings.findChildViewById(rootView, id);
            if (facebookButton == null) {
                break missingId;
            }

            id = R.id.facebookGroupButton;
            ImageButton facebookGroupButton = ViewBindings.findChildViewById(rootView, id);
            if (facebookGroupButton == null) {
                break missingId;
            }

            id = R.id.fbGroupLayout;
            RelativeLayout fbGroupLayout = ViewBindings.findChildViewById(rootView, id);
            if (fbGroupLayout == null) {
                break missingId;
            }

            id = R.id.hueHttpSwitch;
            Switch hueHttpSwitch = ViewBindings.findChildViewById(rootView, id);
            if (hueHttpSwitch == null) {
                break missingId;
            }

            id = R.id.hueMdnsSwitch;
            Switch hueMdnsSwitch = ViewBindings.findChildViewById(rootView, id);
            if (hueMdnsSwitch == null) {
                break missingId;
            }

            id = R.id.hueUpnpSwitch;
            Switch hueUpnpSwitch = ViewBindings.findChildViewById(rootView, id);
            if (hueUpnpSwitch == null) {
                break missingId;
            }

            id = R.id.instagramButton;
            ImageButton instagramButton = ViewBindings.findChildViewById(rootView, id);
            if (instagramButton == null) {
                break missingId;
            }

            id = R.id.ldjnHeader;
            TextView ldjnHeader = ViewBindings.findChildViewById(rootView, id);
            if (ldjnHeader == null) {
                break missingId;
            }

            id = R.id.ldjnLayout;
            LinearLayout ldjnLayout = ViewBindings.findChildViewById(rootView, id);
            if (ldjnLayout == null) {
                break missingId;
            }

            id = R.id.newConnectionButton;
            ImageButton newConnectionButton = ViewBindings.findChildViewById(rootView, id);
            if (newConnectionButton == null) {
                break missingId;
            }

            id = R.id.nlConnectSwitch;
            Switch nlConnectSwitch = ViewBindings.findChildViewById(rootView, id);
            if (nlConnectSwitch == null) {
                break missingId;
            }

            id = R.id.photoSwitch;
            Switch photoSwitch = ViewBindings.findChildViewById(rootView, id);
            if (photoSwitch == null) {
                break missingId;
            }

            id = R.id.rightArrowImage;
            ImageView rightArrowImage = ViewBindings.findChildViewById(rootView, id);
            if (rightArrowImage == null) {
                break missingId;
            }

            id = R.id.subscribeButton;
            Button subscribeButton = ViewBindings.findChildViewById(rootView, id);
            if (subscribeButton == null) {
                break missingId;
            }

            id = R.id.textView10;
            TextView textView10 = ViewBindings.findChildViewById(rootView, id);
            if (textView10 == null) {
                break missingId;
            }

            id = R.id.textView11;
            TextView textView11 = ViewBindings.findChildViewById(rootView, id);
            if (textView11 == null) {
                break missingId;
            }

            id = R.id.textView12;
            TextView textView12 = ViewBindings.findChildViewById(rootView, id);
            if (textView12 == null) {
                break missingId;
            }

            id = R.id.textView15;
            TextView textView15 = ViewBindings.findChildViewById(rootView, id);
            if (textView15 == null) {
                break missingId;
            }

            id = R.id.textView27;
            TextView textView27 = ViewBindings.findChildViewById(rootView, id);
            if (textView27 == null) {
                break missingId;
            }

            id = R.id.textView29;
            TextView textView29 = ViewBindings.findChildViewById(rootView, id);
            if (textView29 == null) {
                break missingId;
            }

            id = R.id.textView31;
            TextView textView31 = ViewBindings.findChildViewById(rootView, id);
            if (textView31 == null) {
                break missingId;
            }

            id = R.id.textView6;
            TextView textView6 = ViewBindings.findChildViewById(rootView, id);
            if (textView6 == null) {
                break missingId;
            }

            id = R.id.textView9;
            TextView textView9 = ViewBindings.findChildViewById(rootView, id);
            if (textView9 == null) {
                break missingId;
            }

            id = R.id.titleLayout;
            RelativeLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
            if (titleLayout == null) {
                break missingId;
            }

            id = R.id.twitterButton;
            ImageButton twitterButton = ViewBindings.findChildViewById(rootView, id);
            if (twitterButton == null) {
                break missingId;
            }

            // Lookups use the layout's snake_case resource ids even though the local variables and
            // fields use camelCase names.
            id = R.id.user_display_name;
            TextView userDisplayName = ViewBindings.findChildViewById(rootView, id);
            if (userDisplayName == null) {
                break missingId;
            }

            id = R.id.user_email;
            TextView userEmail = ViewBindings.findChildViewById(rootView, id);
            if (userEmail == null) {
                break missingId;
            }

            id = R.id.user_profile_picture;
            ImageView userProfilePicture = ViewBindings.findChildViewById(rootView, id);
            if (userProfilePicture == null) {
                break missingId;
            }

            id = R.id.usersGroupText;
            TextView usersGroupText = ViewBindings.findChildViewById(rootView, id);
            if (usersGroupText == null) {
                break missingId;
            }

            // Reached only when all lookups succeeded; the ScrollView cast throws
            // ClassCastException if the view passed to bind has a different root type, even when
            // every child id was found.
            return new ActivitySetupBinding((ScrollView) rootView, autoStartHESwitch, cloudButton,
                    cloudExpirationTxt, connectionsFragment, debugButton, debugSwitch, emailButton,
                    facebookButton, facebookGroupButton, fbGroupLayout, hueHttpSwitch, hueMdnsSwitch,
                    hueUpnpSwitch, instagramButton, ldjnHeader, ldjnLayout, newConnectionButton,
                    nlConnectSwitch, photoSwitch, rightArrowImage, subscribeButton, textView10,
                    textView11, textView12, textView15, textView27, textView29, textView31, textView6,
                    textView9, titleLayout, twitterButton, userDisplayName, userEmail, userProfilePicture,
                    usersGroupText);
        }
        // Runs only after a break. For example, if all views up to and including emailButton were
        // found but R.id.facebookButton was not, id holds R.id.facebookButton and getResourceName
        // returns a string in package:type/entry form naming that id. The local String reuses the
        // label's name, which Java allows because labels have their own namespace.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as NullPointerException with the resource name appended, so the message names the
        // missing view instead of a bare integer id.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
