/*
 * Connects SettingsFragment's view fields to views in its inflated layout and routes user events
 * to its handler methods; unbind undoes all of it. The constructor looks up each id in the source
 * view, casts and assigns it, and keeps the views that carry listeners so unbind can detach them.
 * Each check-change listener calls a toggle method on every state change, including changes made
 * with setChecked, so the fragment's own initialized flag has to filter those.
 */
package com.zennorex.smartblocker.features.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennorex.smartblocker.R;

/**
 * One instance holds one fragment's bindings from construction until unbind, which may be called
 * only once.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  private SettingsFragment target;

  /**
   * These view references exist only so unbind can remove the listeners set on them.
   */
  private View swVPNView;

  private View swAdsView;

  private View swPhishingView;

  private View swTrackerView;

  private View swSMSView;

  private View batteryOptimizationView;

  private View dnsServerAddressView;

  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    // Reused for every id that needs both a field and a listener.
    View view;
    target.vgVPN = Utils.findRequiredViewAsType(source, R.id.vg_vpn, "field 'vgVPN'", ViewGroup.class);
    // Looked up once and then cast, so the same view object becomes both the swVPN field and the
    // listener holder.
    view = Utils.findRequiredView(source, R.id.sw_vpn, "field 'swVPN' and method 'onToggleVPNSwitch'");
    target.swVPN = Utils.castView(view, R.id.sw_vpn, "field 'swVPN'", Switch.class);
    swVPNView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onToggleVPNSwitch();
      }
    });
    target.txtVPNStatus = Utils.findRequiredViewAsType(source, R.id.txt_vpn_status, "field 'txtVPNStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.sw_ads, "field 'swAds' and method 'onToggleAdsSwitch'");
    target.swAds = Utils.castView(view, R.id.sw_ads, "field 'swAds'", Switch.class);
    swAdsView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onToggleAdsSwitch();
      }
    });
    view = Utils.findRequiredView(source, R.id.sw_phishing, "field 'swPhishing' and method 'onTogglePhishingSwitch'");
    target.swPhishing = Utils.castView(view, R.id.sw_phishing, "field 'swPhishing'", Switch.class);
    swPhishingView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onTogglePhishingSwitch();
      }
    });
    view = Utils.findRequiredView(source, R.id.sw_trackers, "field 'swTracker' and method 'onToggleTrackerSwitch'");
    target.swTracker = Utils.castView(view, R.id.sw_trackers, "field 'swTracker'", Switch.class);
    swTrackerView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onToggleTrackerSwitch();
      }
    });
    view = Utils.findRequiredView(source, R.id.sw_sms, "field 'swSMS' and method 'onToggleSMS'");
    target.swSMS = Utils.castView(view, R.id.sw_sms, "field 'swSMS'", Switch.class);
    swSMSView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onToggleSMS();
      }
    });
    target.txtDNSServerAddress = Utils.findRequiredViewAsType(source, R.id.txt_dns_server_address, "field 'txtDNSServerAddress'", TextView.class);
    target.txtAgentVersion = Utils.findRequiredViewAsType(source, R.id.txt_agent_version, "field 'txtAgentVersion'", TextView.class);
    target.txtCompanyServerAddress = Utils.findRequiredViewAsType(source, R.id.txt_company_server_address, "field 'txtCompanyServerAddress'", TextView.class);
    // The battery row is both a field and a click target, so it is kept in batteryOptimizationView
    // for unbind.
    view = Utils.findRequiredView(source, R.id.battery_optimize, "field 'txtBatteryOptimization' and method 'onClickBatteryOptimization'");
    target.txtBatteryOptimization = Utils.castView(view, R.id.battery_optimize, "field 'txtBatteryOptimization'", TextView.class);
    batteryOptimizationView = view;
    // A debouncing listener keeps clicks in quick succession from starting the battery
    // optimization request more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBatteryOptimization();
      }
    });
    // Bound as a plain View with no listener. The fragment only toggles its visibility.
    target.powerViewContainer = Utils.findRequiredView(source, R.id.power_settings, "field 'powerViewContainer'");
    // This button has no field on the fragment, so dnsServerAddressView is the only reference used
    // to detach its listener.
    view = Utils.findRequiredView(source, R.id.btn_dns_server_address, "method 'onClickDNSServerAddress'");
    dnsServerAddressView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDNSServerAddress();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // A second call fails here instead of detaching listeners from views already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields keeps the fragment from holding views after its layout is gone.
    target.vgVPN = null;
    target.swVPN = null;
    target.txtVPNStatus = null;
    target.swAds = null;
    target.swPhishing = null;
    target.swTracker = null;
    target.swSMS = null;
    target.txtDNSServerAddress = null;
    target.txtAgentVersion = null;
    target.txtCompanyServerAddress = null;
    target.txtBatteryOptimization = null;
    target.powerViewContainer = null;

    ((CompoundButton) swVPNView).setOnCheckedChangeListener(null);
    swVPNView = null;
    ((CompoundButton) swAdsView).setOnCheckedChangeListener(null);
    swAdsView = null;
    ((CompoundButton) swPhishingView).setOnCheckedChangeListener(null);
    swPhishingView = null;
    ((CompoundButton) swTrackerView).setOnCheckedChangeListener(null);
    swTrackerView = null;
    ((CompoundButton) swSMSView).setOnCheckedChangeListener(null);
    swSMSView = null;
    batteryOptimizationView.setOnClickListener(null);
    batteryOptimizationView = null;
    dnsServerAddressView.setOnClickListener(null);
    dnsServerAddressView = null;
  }
}
