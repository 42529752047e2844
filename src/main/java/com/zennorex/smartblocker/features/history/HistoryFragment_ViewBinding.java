/*
 * ButterKnife binding for HistoryFragment: the constructor looks up the list and the back button
 * in the inflated view, stores them in the fragment and routes back-button clicks to onBack.
 * unbind clears those fields and the listener.
 */
package com.zennorex.smartblocker.features.history;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennorex.smartblocker.R;

public class HistoryFragment_ViewBinding implements Unbinder {
	private HistoryFragment target;

	private View btnBackView;

	@UiThread
	public HistoryFragment_ViewBinding(final HistoryFragment target, View source) {
		this.target = target;

		View view;
		// Throws if the id is missing or the view is of another type; the quoted text names the
		// field in the error.
		target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
		view = Utils.findRequiredView(source, R.id.btn_back, "field 'btnBack' and method 'onBack'");
		target.btnBack = Utils.castView(view, R.id.btn_back, "field 'btnBack'", ImageButton.class);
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
		HistoryFragment target = this.target;
		// A second unbind throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.listView = null;
		target.btnBack = null;

		// Detaching the listener drops the view's hold on the fragment.
		btnBackView.setOnClickListener(null);
		btnBackView = null;
	}
}
