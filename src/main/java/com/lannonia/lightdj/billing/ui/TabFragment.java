/*
 * Builds one of four subscription screens, chosen by a tab index that newInstance stores in the
 * fragment's arguments and onCreateView reads back. onAttach requires the host to be a
 * SubscriptionActivity that also acts as the SubscriptionActivityListener, because the notice and
 * details buttons switch tabs through that listener. Every tab binds the same BillingViewModel and
 * SubscriptionStatusViewModel, scoped to the host activity. The status tab also observes the
 * subscription and in-app SKU maps, copies them into two lists, and tells a child
 * PurchaseItemFragment to redraw. getDisplayableSkuList joins those lists.
 */
package com.lannonia.lightdj.billing.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.elvishew.xlog.XLog;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.databinding.FragmentSubscribeDetailsBinding;
import com.lannonia.lightdj.databinding.FragmentSubscribeNoticeBinding;
import com.lannonia.lightdj.databinding.FragmentSubscribeSettingsBinding;
import com.lannonia.lightdj.databinding.FragmentSubscribeStatusBinding;

import java.util.ArrayList;
import java.util.Map;

public class TabFragment extends Fragment {

    private static final String TAG = "TabFragment";
    /**
     * Bundle key under which newInstance stores the tab index that onCreateView later reads.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Assigned only when the status tab is built; both SKU observers notify its adapter after they
     * refill their lists.
     */
    private PurchaseItemFragment purchaseItemFragment;
    private SubscriptionActivity activity;
    private SubscriptionActivityListener listener;
    /**
     * These lists are filled only by the observers in createStatusView, and each non-null emission
     * clears its list before refilling it so entries are not duplicated.
     */
    ArrayList<PurchaseItem> subPurchasesList = new ArrayList<>();
    ArrayList<PurchaseItem> inAppPurchasesList = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The same context object is cast twice, so the host must be a SubscriptionActivity and
        // also implement the listener; a failed cast is rethrown as a ClassCastException with a
        // descriptive message.
        try {
            activity = (SubscriptionActivity) context;
            listener = (SubscriptionActivityListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancedState) {
        View view = null;
        // Scoping to requireActivity() rather than to this fragment makes every tab receive the
        // same ViewModel instances, so data loaded on one tab is visible on the others.
        BillingViewModel billingViewModel = ViewModelProviders.of(requireActivity()).get(BillingViewModel.class);
        SubscriptionStatusViewModel subscriptionStatusViewModel = ViewModelProviders.of(requireActivity()).get(SubscriptionStatusViewModel.class);

        // Requires the fragment to have been created through newInstance, which is what supplies
        // this argument.
        int index = getArguments().getInt(ARG_SECTION_NUMBER);

        // Index 0 is notice, 1 is details, 2 is status and 3 is settings; any other value is
        // logged and falls back to the status view.
        switch (index) {
            case 0:
                view = createNoticeView(inflater, container, billingViewModel, subscriptionStatusViewModel);
                break;
            case 1:
                view = createDetailsView(inflater, container, billingViewModel, subscriptionStatusViewModel);
                break;
            case 2:
                view = createStatusView(inflater, container, billingViewModel, subscriptionStatusViewModel);
                break;
            case 3:
                view = createSettingsView(inflater, container, billingViewModel, subscriptionStatusViewModel);
                break;
            default:
                Log.e(TAG, "Unrecognized fragment index");
                view = createStatusView(inflater, container, billingViewModel, subscriptionStatusViewModel);
                break;
        }
        return view;
    }

    /**
     * Setting this fragment as lifecycle owner lets LiveData expressions in the layout refresh
     * themselves while the view is alive.
     */
    private View createStatusView(LayoutInflater inflater, ViewGroup container, BillingViewModel billingViewModel, SubscriptionStatusViewModel subscriptionViewModel) {
        FragmentSubscribeStatusBinding statusBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_subscribe_status, container, false);
        statusBinding.setLifecycleOwner(this);
        statusBinding.setBillingViewModel(billingViewModel);
        statusBinding.setSubscriptionViewModel(subscriptionViewModel);

        // Looks up the child fragment declared in the status layout by its id, so that the
        // observers below can reach its adapter.
        purchaseItemFragment = (PurchaseItemFragment)getChildFragmentManager().findFragmentById(R.id.purchaseItemFragment);

        // Each emission is a map from SKU id to SkuDetails and is turned into one PurchaseItem per
        // entry; for example, a map with two entries leaves subPurchasesList holding exactly two
        // items, whatever it held before.
        billingViewModel.getSubSkusWithSkuDetails().observe(this, specialOfferWithSkuDetails -> {
            if (specialOfferWithSkuDetails != null) {
                subPurchasesList.clear();
                for (Map.Entry<String, SkuDetails> entry : specialOfferWithSkuDetails.entrySet()) {
                    String sku = entry.getKey();
                    SkuDetails skuDetails = entry.getValue();
                    subPurchasesList.add(new PurchaseItem(sku, skuDetails));
                    XLog.tag(TAG).v("Got sku: " + sku + ", price=" + skuDetails.getPrice());
                }
                // Redraws the child list after the refill; the in-app observer below does the same
                // for its own list.
                purchaseItemFragment.getAdapter().notifyDataSetChanged();

            }
        });
        billingViewModel.getInAppSkusWithSkuDetails().observe(this, specialOfferWithSkuDetails -> {
            if (specialOfferWithSkuDetails != null) {
                inAppPurchasesList.clear();
                for (Map.Entry<String, SkuDetails> entry : specialOfferWithSkuDetails.entrySet()) {
                    String sku = entry.getKey();
                    SkuDetails skuDetails = entry.getValue();
                    inAppPurchasesList.add(new PurchaseItem(sku, skuDetails));
                    XLog.tag(TAG).v("Got sku: " + sku + ", price=" + skuDetails.getPrice());
                }
                purchaseItemFragment.getAdapter().notifyDataSetChanged();
            }
        });
        View view = statusBinding.getRoot();
        return view;
    }

    /**
     * Returns a new list with subscriptions first and in-app items after them; for example, 2
     * subscriptions and 1 in-app item give 3 entries, with the subscriptions at indexes 0 and 1.
     */
    ArrayList<PurchaseItem> getDisplayableSkuList() {
        ArrayList<PurchaseItem> displayedPurchases = new ArrayList<>();
        displayedPurchases.addAll(subPurchasesList);
        displayedPurchases.addAll(inAppPurchasesList);
        return displayedPurchases;
    }
    
    private View createDetailsView(LayoutInflater inflater, ViewGroup container, BillingViewModel billingViewModel, SubscriptionStatusViewModel subscriptionViewModel) {
        FragmentSubscribeDetailsBinding detailsBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_subscribe_details, container, false);
        detailsBinding.setLifecycleOwner(this);
        detailsBinding.setBillingViewModel(billingViewModel);
        detailsBinding.setSubscriptionViewModel(subscriptionViewModel);
        // The purchase button sends the user to tab 2, the status tab that lists the SKUs.
        detailsBinding.buttonPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switch to Status tab
                listener.changeTab(2);
            }
        });
        View view = detailsBinding.getRoot();
        return view;
    }

    /**
     * The notice tab offers two routes: purchase leads to the status tab (2), and learn more leads
     * to the details tab (1).
     */
    private View createNoticeView(LayoutInflater inflater, ViewGroup container, BillingViewModel billingViewModel, SubscriptionStatusViewModel subscriptionViewModel) {
        FragmentSubscribeNoticeBinding noticeBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_subscribe_notice, container, false);
        noticeBinding.setLifecycleOwner(this);
        noticeBinding.setBillingViewModel(billingViewModel);
        noticeBinding.setSubscriptionViewModel(subscriptionViewModel);
        noticeBinding.buttonPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switch to Status tab
                listener.changeTab(2);

            }
        });
        noticeBinding.buttonLearn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switch to Details tab
                listener.changeTab(1);
            }
        });
        View view = noticeBinding.getRoot();
        return view;
    }

    /**
     * Only binds the shared ViewModels; this tab registers no click handlers.
     */
    private View createSettingsView(LayoutInflater inflater, ViewGroup container, BillingViewModel billingViewModel, SubscriptionStatusViewModel subscriptionViewModel) {
        FragmentSubscribeSettingsBinding settingsBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_subscribe_settings, container, false);
        settingsBinding.setLifecycleOwner(this);
        settingsBinding.setBillingViewModel(billingViewModel);
        settingsBinding.setSubscriptionViewModel(subscriptionViewModel);
        View view = settingsBinding.getRoot();
        return view;
    }

    /**
     * tabNumber is expected to be between 0 and 3; onCreateView shows the status tab for any other
     * value.
     */
    public static TabFragment newInstance(int tabNumber) {

        // Fragments must have a no-arg default constructor, and it's best practice to use newInstance to create new instances.

        // To pass arguments to the fragment, set them on the fragment's Bundle. They'll be available as getArguments
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, tabNumber);
        TabFragment tabFragment = new TabFragment();
        tabFragment.setArguments(args);
        return tabFragment;
    }
}
