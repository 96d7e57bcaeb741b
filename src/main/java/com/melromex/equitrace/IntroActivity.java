package com.melromex.equitrace;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Locale;

/**
 * First run introduction, started by MainActivity. The intro pages (IntroFragment,
 * IntroFragment1, IntroFragment2) are swiped through in a ViewPager2. On the last page the user
 * either tries the demo farm, which returns MainActivity.INTRO_COMPLETE, or sets up a real
 * account, which returns RESULT_OK and makes MainActivity open the sign-up / sign-in screens
 * (EditUserDetailsActivity). Leaving with Back from the first page returns RESULT_CANCELED.
 * When MainActivity passes MainActivity.DEEP_LINK_FARM the user came from a farm invitation, so
 * the demo is not offered and the invitation is named on the last page.
 */
public class IntroActivity extends AppCompatActivity {

    private static final int PAGE_COUNT = 3;

    private ViewPager2 viewPager;
    private Button nextButton;
    private Button demoButton;
    private Button setupButton;
    private TextView pageIndicator;
    private TextView invitationText;
    private String deepLinkFarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        deepLinkFarm = getIntent().getStringExtra(MainActivity.DEEP_LINK_FARM);

        viewPager = findViewById(R.id.intro_view_pager);
        nextButton = findViewById(R.id.intro_next_button);
        demoButton = findViewById(R.id.intro_demo_button);
        setupButton = findViewById(R.id.intro_setup_button);
        pageIndicator = findViewById(R.id.intro_page_indicator);
        invitationText = findViewById(R.id.intro_invitation_text);

        viewPager.setAdapter(new IntroPagerAdapter(this));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updateButtons(position);
            }
        });

        nextButton.setOnClickListener(this::nextPressed);
        demoButton.setOnClickListener(this::demoPressed);
        setupButton.setOnClickListener(this::setupPressed);

        if (deepLinkFarm != null) {
            invitationText.setText(String.format(getString(R.string.intro_invited_to_farm), deepLinkFarm));
        }

        updateButtons(viewPager.getCurrentItem());
    }

    /**
     * The next button moves through the intro pages; the two choices appear on the last page.
     */
    private void updateButtons(int position) {
        boolean lastPage = position >= PAGE_COUNT - 1;
        nextButton.setVisibility(lastPage ? View.GONE : View.VISIBLE);
        setupButton.setVisibility(lastPage ? View.VISIBLE : View.GONE);
        // An invited user joins the inviting farm, so the demo farm is not offered.
        demoButton.setVisibility(lastPage && deepLinkFarm == null ? View.VISIBLE : View.GONE);
        invitationText.setVisibility(lastPage && deepLinkFarm != null ? View.VISIBLE : View.GONE);
        pageIndicator.setText(String.format(Locale.getDefault(), "%d / %d", position + 1, PAGE_COUNT));
    }

    public void nextPressed(View view) {
        int next = viewPager.getCurrentItem() + 1;
        if (next < PAGE_COUNT) {
            viewPager.setCurrentItem(next);
        }
    }

    /**
     * MainActivity switches to the demo farm for INTRO_COMPLETE.
     */
    public void demoPressed(View view) {
        setResult(MainActivity.INTRO_COMPLETE);
        finish();
    }

    /**
     * MainActivity opens the account setup for RESULT_OK.
     */
    public void setupPressed(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages before leaving the intro.
        if (viewPager != null && viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    private static class IntroPagerAdapter extends FragmentStateAdapter {

        IntroPagerAdapter(AppCompatActivity activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new IntroFragment();
                case 1:
                    return new IntroFragment1();
                default:
                    return new IntroFragment2();
            }
        }

        @Override
        public int getItemCount() {
            return PAGE_COUNT;
        }
    }
}
