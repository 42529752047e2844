/*
 * ButterKnife binder for BlockerFragment: the constructor finds the ListView with id listview in
 * the given root view and stores it in the fragment's listView field. unbind clears that field and
 * the stored target.
 */
package com.zennorex.smartblocker.features.blocker;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennorex.smartblocker.R;

/**
 * Binds listView; the header's views are looked up by BlockerFragment itself.
 */
public class BlockerFragment_ViewBinding implements Unbinder {
	private BlockerFragment target;

	@UiThread
	public BlockerFragment_ViewBinding(BlockerFragment target, View source) {
		this.target = target;

		// Fails at bind time when the layout lacks the view or it has another type.
		target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		BlockerFragment target = this.target;
		// The target is nulled on the first unbind, so a second call throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.listView = null;
	}
}
