/*
 * ButterKnife binding for HomeFragment. The constructor looks up six display views by type and
 * binds the scan and stop buttons both as fields and as click sources. It binds the scanning
 * overlay as a plain View and wires four more views only as click sources for navigation. unbind
 * reverses this, clearing each fragment field and detaching each listener.
 */
package com.zennorex.smartblocker.features.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennorex.smartblocker.R;

public class HomeFragment_ViewBinding implements Unbinder {
	private HomeFragment target;

	/**
	 * Each clicked view is kept here so unbind can detach its listener; the fragment has no field
	 * for the last four.
	 */
	private View scanButtonView;

	private View stopButtonView;

	private View networkStatusView;

	private View systemStatusView;

	private View allowedRowView;

	private View blockedRowView;

	@UiThread
	public HomeFragment_ViewBinding(final HomeFragment target, View source) {
		this.target = target;

		View view;
		// Throws if the id is absent or the view is not of the given class; the quoted text names
		// the field in the error.
		target.ivNetworkStatus = Utils.findRequiredViewAsType(source, R.id.img_network_status, "field 'ivNetworkStatus'", ImageView.class);
		target.ivSystemStatus = Utils.findRequiredViewAsType(source, R.id.img_system_status, "field 'ivSystemStatus'", ImageView.class);
		target.tvAllowed = Utils.findRequiredViewAsType(source, R.id.txt_allowed, "field 'tvAllowed'", TextView.class);
		target.tvBlocked = Utils.findRequiredViewAsType(source, R.id.txt_blocked, "field 'tvBlocked'", TextView.class);
		target.ivStatus = Utils.findRequiredViewAsType(source, R.id.img_status, "field 'ivStatus'", ImageView.class);
		target.tvStatus = Utils.findRequiredViewAsType(source, R.id.txt_status, "field 'tvStatus'", TextView.class);
		// Looked up once and then cast, because the same view serves as both the field and the
		// click source.
		view = Utils.findRequiredView(source, R.id.btn_scan, "field 'scanButton' and method 'onScanDevice'");
		target.scanButton = Utils.castView(view, R.id.btn_scan, "field 'scanButton'", Button.class);
		scanButtonView = view;
		// The debouncing listener ignores further clicks until its posted reset runs, which keeps
		// a double tap from starting two scans.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onScanDevice();
			}
		});
		view = Utils.findRequiredView(source, R.id.btn_stop_scan, "field 'stopButton' and method 'onStopScan'");
		target.stopButton = Utils.castView(view, R.id.btn_stop_scan, "field 'stopButton'", Button.class);
		stopButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onStopScan();
			}
		});
		// No cast: the overlay is used only as a View.
		target.scanningView = Utils.findRequiredView(source, R.id.view_scanning, "field 'scanningView'");
		// Click-only view: the fragment has no field for it, so only this binding holds it.
		view = Utils.findRequiredView(source, R.id.btn_network_status, "method 'onGoNetworkStatus'");
		networkStatusView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onGoNetworkStatus();
			}
		});
		view = Utils.findRequiredView(source, R.id.btn_system_status, "method 'onGoSystemStatus'");
		systemStatusView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onGoSystemStatus();
			}
		});
		view = Utils.findRequiredView(source, R.id.row_allowed, "method 'onClickAllowed'");
		allowedRowView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClickAllowed();
			}
		});
		view = Utils.findRequiredView(source, R.id.row_blocked, "method 'onClickBlocked'");
		blockedRowView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClickBlocked();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		HomeFragment target = this.target;
		// A second unbind throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.ivNetworkStatus = null;
		target.ivSystemStatus = null;
		target.tvAllowed = null;
		target.tvBlocked = null;
		target.ivStatus = null;
		target.tvStatus = null;
		target.scanButton = null;
		target.stopButton = null;
		target.scanningView = null;

		// The anonymous listeners capture target, so detaching them keeps the views from holding
		// the fragment.
		scanButtonView.setOnClickListener(null);
		scanButtonView = null;
		stopButtonView.setOnClickListener(null);
		stopButtonView = null;
		networkStatusView.setOnClickListener(null);
		networkStatusView = null;
		systemStatusView.setOnClickListener(null);
		systemStatusView = null;
		allowedRowView.setOnClickListener(null);
		allowedRowView = null;
		blockedRowView.setOnClickListener(null);
		blockedRowView = null;
	}
}
