/*
 * Routes each launch, using a flag saved in LightDJSharedPreferences: either a ViewPager of
 * onboarding pages or a direct start of a controller activity. The pager's adapter builds one
 * fragment per PAGES entry. That is a layout-only PageFragment, or an OnboardingFragment3 holding
 * the pager for the zero entry. The next button moves one page at a time. On the last page it
 * stores the flag and hands off through openLastController.
 */
package com.lannonia.lightdj;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lannonia.lightdj.config.scenemaker.SceneMakerConfigActivity;

/**
 * The launcher. On first run it shows the four onboarding pages; after that it opens the controller
 * the user viewed last.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * A zero entry marks the page that OnboardingFragment3 builds; the other entries are layout
     * ids that PageFragment inflates. The array's length sets both the page count and the page on
     * which the next button ends the onboarding.
     */
    private static final int[] PAGES = {R.layout.onboarding_screen1, R.layout.onboarding_screen2, 0, R.layout.onboarding_screen4};
    /**
     * Indexed by the stored last-viewed controller, so this order must match the values that
     * preference holds. A value outside 0 to 2 throws ArrayIndexOutOfBoundsException in
     * openLastController.
     */
    private static final Class<?>[] CONTROLLERS = {VisualizerActivity.class, SceneMakerConfigActivity.class, MatrixActivity.class};

    private LightDJSharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = LightDJSharedPreferences.getInstance(getApplicationContext());
        // Returning before setContentView skips inflating the onboarding layout once it has been
        // seen.
        if (prefs.getWelcomeViewed()) {
            openLastController();
            return;
        }
        setContentView(R.layout.activity_welcome);
        ViewPager pager = findViewById(R.id.welcomePager);
        Button nextButton = findViewById(R.id.welcomeNextButton);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed
        // state.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (PAGES[position] == 0) {
                    OnboardingFragment3 fragment = new OnboardingFragment3();
                    // Only this page gets the pager itself; the others know just their layout.
                    fragment.setViewPager(pager);
                    return fragment;
                }
                return PageFragment.newInstance(PAGES[position]);
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        nextButton.setOnClickListener(v -> {
            // With four pages, taps on pages 0 to 2 scroll forward smoothly, and a tap on page 3
            // ends the onboarding.
            if (pager.getCurrentItem() < PAGES.length - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            } else {
                // The flag is written before leaving, so the next launch takes the early return in
                // onCreate.
                prefs.setWelcomeViewed(true);
                openLastController();
            }
        });
    }

    private void openLastController() {
        startActivity(new Intent(this, CONTROLLERS[prefs.getLastViewedController()]));
        // Finishing removes this screen, so pressing back in the controller does not come back
        // here.
        finish();
    }

    public static class PageFragment extends Fragment {
        static PageFragment newInstance(int layout) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("layout", layout);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout id is read from the arguments Bundle, so a fragment the framework
            // recreates from its saved arguments still inflates the right page.
            return inflater.inflate(requireArguments().getInt("layout"), container, false);
        }
    }
}
