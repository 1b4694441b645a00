/*
 * Hosts a four-page tab pager for buying and checking subscriptions, and links the billing client,
 * the sign-in state and the subscription status through LiveData observers registered in onCreate.
 * Purchase updates from the billing client go to registerPurchases, which acknowledges the
 * one-time item and sends every other purchase to the subscription view model; the application
 * object separately records the subscription and in-app purchase lists. When a fragment reports a
 * selected item, the purchase starts at once through the billing view model's buy event if a user
 * is signed in. Otherwise the sku is stored in queuedPurchaseSku, sign-in is launched, and the
 * Firebase user observer starts the purchase once a user appears. The options menu swaps between
 * sign-in and sign-out, and an intent extra can preselect a tab.
 */
package com.lannonia.lightdj.billing.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.elvishew.xlog.XLog;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.lannonia.lightdj.FirebaseService;
import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.billing.BillingClientLifecycle;

import java.util.List;

/***
 * Displays SKUs available for purchase and the current status of the user's subscription.
 */
public class SubscriptionActivity extends AppCompatActivity implements SubscriptionActivityListener,
        PurchaseItemFragment.PurchaseItemSelectedListener
{
    
    private static final String TAG = "SubscriptionActivity";
    
    /**
     * Billing client shared through the application object; onCreate registers it as an observer
     * of this activity's lifecycle and subscribes to its purchase LiveData.
     */
    private BillingClientLifecycle billingClientLifecycle;
    private FirebaseUserViewModel authenticationViewModel;
    private BillingViewModel billingViewModel;
    private SubscriptionStatusViewModel subscriptionViewModel;
    
    private TabLayout tabs;
    private ViewPager container;
    
    private SectionsPagerAdapter sectionsPagerAdapter;
    
    /**
     * Page positions used by the pager and passed to TabFragment.newInstance; PAGER_COUNT must
     * equal the number of these indices or pages become unreachable or empty.
     */
    public final static int NOTICE_PAGER_INDEX = 0;
    public final static int DETAILS_PAGER_INDEX = 1;
    public final static int STATUS_PAGER_INDEX = 2;
    public final static int SETTINGS_PAGER_INDEX = 3;
    private static final int PAGER_COUNT = 4;
    // Used when signing-in to trigger a purchase after the auth process completes.
    private String queuedPurchaseSku = null;
    
    // Request code for the Firebase Auth sign-in activity.
    private static final int RC_SIGN_IN = 0;

    /**
     * Cast once in onCreate; the observers use it to record purchases, and onActivityResult uses
     * it to fetch the user's cloud data after sign-in.
     */
    LightDJApplication application;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_subscription);
        
        application = (LightDJApplication) getApplication();
        // The adapter must exist before setAdapter below, because the pager asks it for its page
        // count and fragments at once.
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        
        container = findViewById(R.id.container);
        tabs = findViewById(R.id.tabs);
        
        container.setAdapter(sectionsPagerAdapter);
        // Keeps the view pager and tabs in sync when scrolling.
        container.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabs));
        // Selecting a tab moves the pager to the matching page, the reverse of the page-change
        // listener above, so either control can drive the other.
        tabs.addOnTabSelectedListener(
                new TabLayout.ViewPagerOnTabSelectedListener(container));
        
        // ViewModelProviders.of(this) scopes these view models to this activity, so they survive
        // configuration changes such as rotation instead of being rebuilt.
        authenticationViewModel = ViewModelProviders.of(this)
                .get(FirebaseUserViewModel.class);
        billingViewModel = ViewModelProviders.of(this)
                .get(BillingViewModel.class);
        subscriptionViewModel = ViewModelProviders.of(this)
                .get(SubscriptionStatusViewModel.class);
        
        billingClientLifecycle = ((LightDJApplication) getApplication()).getBillingClientLifecycle();
        // The LiveData observers below also use this activity as owner, so they stop receiving
        // updates when it is destroyed.
        getLifecycle().addObserver(billingClientLifecycle);
        
        // Register purchase updates as they arrive.
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>()
        {
            @Override
            public void onChanged(List<Purchase> purchases)
            {
                // An event holding no list is ignored, so registerPurchases never receives null.
                if (purchases == null)
                {
                    return;
                }
                XLog.tag(TAG).v("Billing - purchaseUpdateEvent");
                registerPurchases(purchases);
            }
        });
        
        billingClientLifecycle.subPurchases.observe(this, new Observer<List<Purchase>>()
        {
            @Override
            public void onChanged(List<Purchase> purchases)
            {
                // Each posted subscription list goes straight to the application without
                // filtering.
                application.registerSubscriptionPurchases(purchases);
            }
        });
        
        billingClientLifecycle.inAppPurchases.observe(this, new Observer<List<Purchase>>()
        {
            @Override
            public void onChanged(List<Purchase> purchases)
            {
                // When the application reports that in-app purchases were registered and
                // acknowledged, the screen closes itself rather than waiting for the user.
                if (application.registerInAppPurchases(purchases))
                {
                    XLog.tag(TAG).d("Auto-closing after purchase acknowledged.");
                    SubscriptionActivity.this.finish();
                }
            }
        });
        
        billingViewModel.buyEvent.observe(this, new Observer<BillingFlowParams>()
        {
            @Override
            public void onChanged(BillingFlowParams billingFlowParams)
            {
                // The billing view model's buy methods post the flow parameters here; a null value
                // starts no billing flow.
                if (billingFlowParams != null)
                {
                    billingClientLifecycle.launchBillingFlow(SubscriptionActivity.this,
                            billingFlowParams);
                }
            }
        });
        
        // Opens the Google Play Store, so the user can get to the Google
        // Play Subscription center.
        billingViewModel.openPlayStoreSubscriptionsEvent.observe(this, new Observer<String>()
        {
            @Override
            public void onChanged(String sku)
            {
                XLog.tag(TAG).i("Viewing subscriptions on the Google Play Store");
                
                String url;
                // A null sku opens the general subscriptions page; otherwise the sku and this
                // app's package name are added as query parameters, e.g. a sku of deluxe_monthly_3
                // gives sku=deluxe_monthly_3 and package set to this app's package name.
                if (sku == null)
                {
                    // Generic URL.
                    url = "https://play.google.com/store/account/subscriptions";
                } else
                {
                    // If you have a sku, you can use a more targeted URL.
                    String packageName = getApplicationContext().getPackageName();
                    url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                            sku, packageName);
                }
                
                // ACTION_VIEW passes the URL to whichever installed app handles it, usually the
                // Play Store app or a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        
        // Runs on every change of the signed-in user. invalidateOptionsMenu makes
        // onPrepareOptionsMenu run again, so the sign-in and sign-out items match the new state.
        final Observer firebaseUserObserver = new Observer<FirebaseUser>()
        {
            @Override
            public void onChanged(final FirebaseUser firebaseUser)
            {
                SubscriptionActivity.this.invalidateOptionsMenu();
                Log.v(TAG, "firebaseUserObserver onChanged");
                if (firebaseUser != null)
                {
                    XLog.tag(TAG).d("Current user: " + firebaseUser.getEmail() + " " + firebaseUser.getDisplayName());
                    // Replays the purchase a fragment requested before sign-in; the field is
                    // cleared afterwards so the purchase starts only once.
                    if (queuedPurchaseSku != null)
                    {
                        Log.v(TAG, "Found queued purchase.");
                        purchaseItem(queuedPurchaseSku);
                        queuedPurchaseSku = null;
                    }
                }
            }
        };
        authenticationViewModel.firebaseUser.observe(this, firebaseUserObserver);
        
        // Attach an observer to receive events when the user signs in or out.
        authenticationViewModel.userChangeEvent.observe(this, new Observer<Void>()
        {
            @Override
            public void onChanged(Void aVoid)
            {
                Log.v(TAG, "userChangeEvent onChanged");
                
                // The subscription view model reloads status for the new account. The most recent
                // purchase update is then registered again, so those purchases are linked to that
                // account as well.
                subscriptionViewModel.userChanged();
                List<Purchase> purchases = billingClientLifecycle.purchaseUpdateEvent.getValue();
                if (purchases != null)
                {
                    registerPurchases(purchases);
                }
            }
        });
        
        Intent intent = getIntent();
        // getIntExtra falls back to 0, the notice page, only when the extra exists but is not an
        // int.
        if (intent.hasExtra(getString(R.string.selectedTab)))
        {
            // Switch to the requested tab.
            changeTab(intent.getIntExtra(getString(R.string.selectedTab), 0));
        }
        
    }
    
    @Override
    public void changeTab(int index)
    {
        // getTabAt returns null for an index outside the tab range, so an invalid index is ignored
        // instead of throwing.
        TabLayout.Tab tab = tabs.getTabAt(index);
        if (tab != null)
        {
            tab.select();
        }
    }
    
    /**
     * Creates one TabFragment per position from 0 to PAGER_COUNT - 1. FragmentPagerAdapter keeps
     * created fragments in the fragment manager, so getItem runs only the first time a position is
     * needed.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position)
        {
            return TabFragment.newInstance(position);
        }
        
        @Override
        public int getCount()
        {
            return PAGER_COUNT;
        }
    }
    
    /***
     * Loops through all purchases and processes them: the full IAP is acknowledged if needed,
     * every other purchase is registered as a subscription.
     * @param purchaseList - the purchases to process.
     */
    private void registerPurchases(List<Purchase> purchaseList)
    {
        for (Purchase purchase : purchaseList)
        {
            // The one-time item is only acknowledged here, and only when not yet acknowledged; an
            // acknowledged copy is skipped. Every other sku is treated as a subscription and
            // registered with its purchase token, e.g. a deluxe_monthly_3 purchase goes to
            // registerSubscription.
            if (purchase.getSku().equals("everything_iap"))
            {
                if (!purchase.isAcknowledged())
                {
                    billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                    XLog.tag(TAG).d("Acknowledged full IAP.");
                }
                // no need to verify, we handle single IAP locally for simplicity
            } else
            {
                String sku = purchase.getSku();
                String purchaseToken = purchase.getPurchaseToken();
                XLog.tag(TAG).d("Register purchase with sku: " + sku + ", token: " + purchaseToken);
                subscriptionViewModel.registerSubscription(sku, purchaseToken);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.purchasemenu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Called again after each invalidateOptionsMenu, so exactly one of the sign-in and
        // sign-out items is visible.
        boolean isSignedIn = authenticationViewModel.isSignedIn();
        menu.findItem(R.id.sign_in).setVisible(!isSignedIn);
        menu.findItem(R.id.sign_out).setVisible(isSignedIn);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here, such as the up button, go to the superclass.
        switch (item.getItemId())
        {
            case R.id.refresh:
                refreshData();
                return true;
            case R.id.sign_in:
                triggerSignIn();
                return true;
            case R.id.sign_out:
                triggerSignOut();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /***
     * Requests a refresh and updates the displayed status.
     */
    private void refreshData()
    {
        // The billing client query reports its results through the purchase observers above, while
        // manualRefresh separately reloads the status from the subscription view model.
        billingClientLifecycle.queryPurchases();
        subscriptionViewModel.manualRefresh();
    }
    
    /***
     * Builds an intent and starts the sign in activity expected by Firebase Auth.
     */
    private void triggerSignIn()
    {
        XLog.tag(TAG).d("Attempting SIGN-IN!");
        Intent signInIntent = FirebaseService.getInstance()
                .buildSignInIntent(null);
        // The result returns to onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    
    /***
     * Unregisters the instance id and signs out.
     */
    private void triggerSignOut()
    {
        // The instance id is unregistered before sign-out begins. The completion listener runs
        // whether sign-out succeeds or fails; refreshing the user there notifies the Firebase user
        // observer and updates the menu.
        subscriptionViewModel.unregisterInstanceId();
        AuthUI.getInstance().signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        XLog.tag(TAG).d("User SIGNED OUT!");
                        authenticationViewModel.updateFirebaseUser();
                    }
                });
    }
    
    /***
     * Deals with the result of the sign-in flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in request is expected; any other code is logged as an error.
        if (requestCode == RC_SIGN_IN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                XLog.tag(TAG).d("Sign-in SUCCESS!");
                // Refreshing the user fires the Firebase user observer, which starts any queued
                // purchase.
                authenticationViewModel.updateFirebaseUser();
                application.getUserDataFromCloud();
            } else
            {
                // queuedPurchaseSku stays set, so a later successful sign-in still starts that
                // purchase.
                XLog.tag(TAG).d("Sign-in FAILED!");
            }
        } else
        {
            XLog.tag(TAG).e("Unrecognized request code: " + requestCode);
        }
    }
    
    // Listener from PurchaseItemFragment
    @Override
    public void purchaseItemSelected(PurchaseItem purchaseItem)
    {
        XLog.tag(TAG).v("purchaseItemSelected");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Checks FirebaseAuth directly instead of the authentication view model, so it sees the
        // current sign-in state at the moment of the click.
        if (auth.getCurrentUser() != null)
        {
            // User is signed in.
            purchaseItem(purchaseItem.getSku());
        } else
        {
            // Queue the sku and initiate sign in. The purchase is started by the
            // FirebaseUser observer once the user has signed in.
            queuedPurchaseSku = purchaseItem.getSku();
            triggerSignIn();
        }
    }
    
    /***
     * Initiates the flow to buy an item.
     */
    private void purchaseItem(String sku)
    {
        // Maps a sku to a buy call. Any sku other than the two subscription ids, including
        // everything_iap, starts the one-time purchase; the sku must not be null, because equals
        // is called on it.
        if (sku.equals("deluxe_monthly_3"))
        {
            billingViewModel.buyMonthly();
        } else if (sku.equals("deluxe_subscription_annual"))
        {
            billingViewModel.buyYearly();
        } else
        {
            // Default to full one-time purchase
            billingViewModel.buyFullPurchase();
        }
    }
}
