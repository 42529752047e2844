/*
 * Runs a two-step sign-up: a form whose name and email fields are checked by the Saripaar
 * validator, then an activation-code panel. A successful registration request sets a persisted
 * flag and swaps the panels, so reopening the screen starts at the code step; the register
 * button's label and the back button follow the panel shown. A successful activation stores the
 * server details in Preferences, moves on to onboarding or the main screen, registers with the
 * workspace and starts the heartbeat.
 */
package com.zennorex.smartblocker.features.activate;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.activeshield.ASAPI;
import com.zennorex.smartblocker.features.activeshield.ASActivationInfo;
import com.zennorex.smartblocker.features.activeshield.ASHeartBeatSender;
import com.zennorex.smartblocker.features.activeshield.ASService;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.features.onboarding.OnboardingActivity;
import com.zennorex.smartblocker.features.onboarding.OnboardingBaseActivity;
import com.zennorex.smartblocker.service.APICommonListener;
import com.zennorex.smartblocker.service.Preferences;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.List;

public class EmailActivateActivity extends OnboardingBaseActivity implements Validator.ValidationListener {

    /**
     * Saripaar reads these annotations when validate() runs; only the email text is sent to the
     * server, and the names are only checked.
     */
    @NotEmpty
    @BindView(R.id.et_firstname)
    EditText etFirstname;

    @NotEmpty
    @BindView(R.id.et_lastname)
    EditText etLastname;

    @Email
    @NotEmpty
    @BindView(R.id.et_email)
    EditText etEmail;

    @BindView(R.id.vg_inputs)
    ViewGroup vgInputs;

    @BindView(R.id.et_code)
    EditText etCode;

    @BindView(R.id.vg_activation)
    ViewGroup vgActivation;

    @BindView(R.id.bt_register)
    Button btRegister;

    @BindView(R.id.bt_back)
    Button btBack;

    private Validator validator;

    @Override
    public void initializeViews() {
        // The validator is built from this activity's annotated fields and reports back through
        // onValidationSucceeded() or onValidationFailed().
        validator = new Validator(this);
        validator.setValidationListener(this);

        // Restores the code step when an earlier registration succeeded and no activation has been
        // tried since.
        if (Preferences.isRequestedActivationCode()) {
            vgInputs.setVisibility(View.GONE);
            vgActivation.setVisibility(View.VISIBLE);

            btBack.setVisibility(View.VISIBLE);
            btRegister.setText(R.string.activate);
        }

    }

    @OnClick(R.id.bt_register)
    public void onRegister() {
        // The visible panel decides the action: with the code panel shown, an empty code sets an
        // error and sends nothing; otherwise the form is validated first. Whitespace alone counts
        // as a code.
        if (vgActivation.getVisibility() == View.VISIBLE) {
            if (etCode.getText().toString().isEmpty()) {
                etCode.setError("Activation code is required");
                return;
            } else {
                activateCode();
            }
        } else {
            validator.validate();
        }
    }

    /**
     * Shows the form again but leaves the persisted flag set, so the next launch still opens on
     * the code step.
     */
    @OnClick(R.id.bt_back)
    public void onBackToInputs() {
        vgInputs.setVisibility(View.VISIBLE);
        vgActivation.setVisibility(View.GONE);

        btRegister.setText(R.string.register);
        btBack.setVisibility(View.GONE);
    }

    private void registerUser() {
        showLoading();
        ASAPI.instanceForRegister().registerUser(etEmail.getText().toString(), new APICommonListener() {
            @Override
            public void callback(boolean success, Object responseObject, Exception error) {
                hideLoading();
                if (success) {
                    // Persisting the flag lets initializeViews() reopen on the code panel after
                    // the activity is recreated.
                    Preferences.setRequestedActivationCode(true);

                    vgInputs.setVisibility(View.GONE);
                    vgActivation.setVisibility(View.VISIBLE);

                    btBack.setVisibility(View.VISIBLE);
                    btRegister.setText(R.string.activate);
                } else {
                    Toast.makeText(EmailActivateActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void activateCode() {
        // The flag is cleared before the request, so after a failed activation the next launch
        // opens on the form.
        Preferences.setRequestedActivationCode(false);
        showLoading();
        ASAPI.instanceForRegister().activateCode(etCode.getText().toString(), new APICommonListener() {
            @Override
            public void callback(boolean success, Object responseObject, Exception error) {
                hideLoading();
                if (success) {
                    // The cast assumes that a successful response carries an ASActivationInfo.
                    ASActivationInfo asActivationInfo = (ASActivationInfo) responseObject;

                    // Save as persistent
                    Preferences.setASServerAddress(asActivationInfo.serverAddress);
                    Preferences.setASUserName(asActivationInfo.username);
                    Preferences.setASUserId(asActivationInfo.userId);
                    Preferences.setASUserCompanyId(asActivationInfo.companyId);

                    // showOnboarding() may call finish(), which does not stop this method, so the
                    // workspace registration and heartbeat below still run.
                    showOnboarding();

                    // Register user in Workspace
                    ASService.shared().registerWorkspace();
                    // Start heartbeat to workspace
                    ASHeartBeatSender.shared().start();
                } else {
                    Toast.makeText(EmailActivateActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showOnboarding() {
        // Skips onboarding once it has been shown and goes straight to the main screen.
        if (Preferences.isOnboardingShown()) {
            onLoadingRulesCompleted();
            return;
        }

        Handler handler = new Handler();
        // Waits 500 ms before opening onboarding and closing this screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(EmailActivateActivity.this, OnboardingActivity.class);
                startActivity(intent);
                finish();
            }
        }, 500);
    }

    private void showMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_email_activate;
    }

    @Override
    public void onLoadingRulesCompleted() {
        showMain();
    }

    @Override
    public void onValidationSucceeded() {
        registerUser();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failed rule yields one message, shown inline on an EditText or otherwise as a long
        // toast.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
