/*
 * Wires EmailActivateActivity to its layout: the constructor looks up each required view by id,
 * assigns it to the activity's field and attaches click listeners that call onRegister() and
 * onBackToInputs(). unbind() reverses all of it and may be called only once.
 */
package com.zennorex.smartblocker.features.activate;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennorex.smartblocker.R;

public class EmailActivateActivity_ViewBinding implements Unbinder {
    private EmailActivateActivity target;

    private View btRegisterView;
    private View btBackView;

    @UiThread
    public EmailActivateActivity_ViewBinding(EmailActivateActivity target) {
        // With no root given, the activity's decor view is searched, so the whole window's view
        // hierarchy is used.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public EmailActivateActivity_ViewBinding(final EmailActivateActivity target, View source) {
        this.target = target;

        View view;
        // A view missing from the layout or of the wrong type makes these lookups throw, naming
        // the field in the message.
        target.etFirstname = Utils.findRequiredViewAsType(source, R.id.et_firstname, "field 'etFirstname'", EditText.class);
        target.etLastname = Utils.findRequiredViewAsType(source, R.id.et_lastname, "field 'etLastname'", EditText.class);
        target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
        target.vgInputs = Utils.findRequiredViewAsType(source, R.id.vg_inputs, "field 'vgInputs'", ViewGroup.class);
        target.etCode = Utils.findRequiredViewAsType(source, R.id.et_code, "field 'etCode'", EditText.class);
        target.vgActivation = Utils.findRequiredViewAsType(source, R.id.vg_activation, "field 'vgActivation'", ViewGroup.class);
        view = Utils.findRequiredView(source, R.id.bt_register, "field 'btRegister' and method 'onRegister'");
        target.btRegister = Utils.castView(view, R.id.bt_register, "field 'btRegister'", Button.class);
        // The clicked view is kept so unbind() can remove its listener after the activity's fields
        // are cleared.
        btRegisterView = view;
        // The debouncing listener drops further clicks until it re-enables itself, which limits
        // double taps on the button.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRegister();
            }
        });
        view = Utils.findRequiredView(source, R.id.bt_back, "field 'btBack' and method 'onBackToInputs'");
        target.btBack = Utils.castView(view, R.id.bt_back, "field 'btBack'", Button.class);
        btBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackToInputs();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        EmailActivateActivity target = this.target;
        // A second unbind() finds the target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields and then the listeners drops the references between the activity and
        // its views.
        target.etFirstname = null;
        target.etLastname = null;
        target.etEmail = null;
        target.vgInputs = null;
        target.etCode = null;
        target.vgActivation = null;
        target.btRegister = null;
        target.btBack = null;

        btRegisterView.setOnClickListener(null);
        btRegisterView = null;
        btBackView.setOnClickListener(null);
        btBackView = null;
    }
}
