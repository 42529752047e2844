package com.zennorex.smartblocker.features.onboarding;

import android.content.Intent;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.service.Preferences;

/**
 * First screen after enrolment: loads the firewall, phishing and ad rules, marks onboarding as
 * shown and goes on to the main screen.
 */
public class OnboardingActivity extends OnboardingBaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_onboarding;
    }

    @Override
    public void initializeViews() {
        fetchRules();
    }

    @Override
    public void onLoadingRulesCompleted() {
        Preferences.setOnboardingShown(true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
