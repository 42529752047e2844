/*
 * Connects NetworkInfoFragment to its inflated layout: the constructor looks up five required text
 * views by id and stores them in the fragment's fields, and wires the back button so a click calls
 * the fragment's onBack. unbind undoes this by clearing those fields and the button listener, and
 * it may run only once per binding.
 */
package com.zennorex.smartblocker.features.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennorex.smartblocker.R;

public class NetworkInfoFragment_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; null afterwards marks the binding as cleared.
   */
  private NetworkInfoFragment target;

  private View btnBackView;

  @UiThread
  public NetworkInfoFragment_ViewBinding(final NetworkInfoFragment target, View source) {
    this.target = target;

    View view;
    target.txtBssid = Utils.findRequiredViewAsType(source, R.id.txt_bssid, "field 'txtBssid'", TextView.class);
    target.txtIp = Utils.findRequiredViewAsType(source, R.id.txt_ip, "field 'txtIp'", TextView.class);
    target.txtGateway = Utils.findRequiredViewAsType(source, R.id.txt_gateway, "field 'txtGateway'", TextView.class);
    target.txtNetmask = Utils.findRequiredViewAsType(source, R.id.txt_netmask, "field 'txtNetmask'", TextView.class);
    target.txtStatus = Utils.findRequiredViewAsType(source, R.id.txt_status, "field 'txtStatus'", TextView.class);
    // Looked up as a plain View because only its click is needed; the reference is kept so unbind
    // can detach the listener.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBack'");
    btnBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NetworkInfoFragment target = this.target;
    // A second unbind call fails here instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtBssid = null;
    target.txtIp = null;
    target.txtGateway = null;
    target.txtNetmask = null;
    target.txtStatus = null;

    btnBackView.setOnClickListener(null);
    btnBackView = null;
  }
}
