/*
 * Connects SystemInfoFragment to its layout: the constructor finds thirteen required views by id,
 * each cast to the type of its field, and stores them in the fragment. It also attaches a
 * debounced click listener to the back button that calls onBack. unbind clears the same fields and
 * the listener so the fragment holds no views afterwards, and it may be called only once.
 */
package com.zennorex.smartblocker.features.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennorex.smartblocker.R;

public class SystemInfoFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind nulls it and uses that to reject a repeated call.
   */
  private SystemInfoFragment target;

  private View btnBackView;

  @UiThread
  public SystemInfoFragment_ViewBinding(final SystemInfoFragment target, View source) {
    this.target = target;

    View view;
    target.txtOSVersion = Utils.findRequiredViewAsType(source, R.id.txt_os, "field 'txtOSVersion'", TextView.class);
    target.txtPasscode = Utils.findRequiredViewAsType(source, R.id.txt_passcode, "field 'txtPasscode'", TextView.class);
    target.ivPasscode = Utils.findRequiredViewAsType(source, R.id.iv_pasccode, "field 'ivPasscode'", ImageView.class);
    target.txtDevice = Utils.findRequiredViewAsType(source, R.id.txt_device, "field 'txtDevice'", TextView.class);
    target.progCPU = Utils.findRequiredViewAsType(source, R.id.prg_cpu, "field 'progCPU'", ProgressBar.class);
    target.txtCPU = Utils.findRequiredViewAsType(source, R.id.txt_cpu, "field 'txtCPU'", TextView.class);
    target.progMemory = Utils.findRequiredViewAsType(source, R.id.prg_meory, "field 'progMemory'", ProgressBar.class);
    target.txtMemory = Utils.findRequiredViewAsType(source, R.id.txt_memory, "field 'txtMemory'", TextView.class);
    target.progBattery = Utils.findRequiredViewAsType(source, R.id.prg_battery, "field 'progBattery'", ProgressBar.class);
    target.txtBattery = Utils.findRequiredViewAsType(source, R.id.txt_battery, "field 'txtBattery'", TextView.class);
    target.progDiskSpace = Utils.findRequiredViewAsType(source, R.id.prg_disk_space, "field 'progDiskSpace'", ProgressBar.class);
    target.txtDiskSpace = Utils.findRequiredViewAsType(source, R.id.txt_disk_space, "field 'txtDiskSpace'", TextView.class);
    target.txtStatus = Utils.findRequiredViewAsType(source, R.id.txt_status, "field 'txtStatus'", TextView.class);
    // The required lookup fails when the view is missing from the layout, and names the bound
    // method in its message.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBack'");
    btnBackView = view;
    // The debouncing listener drops rapid repeat clicks, so a quick double tap calls onBack once.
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
    // Copied into a local before the field is cleared, so the view fields below can still be
    // reached after the binding marks itself cleared.
    SystemInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtOSVersion = null;
    target.txtPasscode = null;
    target.ivPasscode = null;
    target.txtDevice = null;
    target.progCPU = null;
    target.txtCPU = null;
    target.progMemory = null;
    target.txtMemory = null;
    target.progBattery = null;
    target.txtBattery = null;
    target.progDiskSpace = null;
    target.txtDiskSpace = null;
    target.txtStatus = null;

    // The listener is detached before the reference is dropped, so the button no longer calls into
    // the fragment.
    btnBackView.setOnClickListener(null);
    btnBackView = null;
  }
}
