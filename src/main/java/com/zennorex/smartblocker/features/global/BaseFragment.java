/*
 * Base for fragments: onCreateView inflates the subclass layout, binds its views, then calls
 * initializeViews. A loading dialog is shown in the child FragmentManager, dismissed by
 * hideLoading from any thread, and dismissed in onPause.
 */
package com.zennorex.smartblocker.features.global;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public abstract class BaseFragment extends Fragment {

	private LoadingDialog loadingDialog = new LoadingDialog();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// With a null parent, the layout_ attributes on the layout's root view are not applied.
		View view = inflater.inflate(getLayoutId(), null);
		ButterKnife.bind(this, view);

		initializeViews();

		return view;
	}

	public abstract int getLayoutId();

	public abstract void initializeViews();

	@Override
	public void onPause() {
		if (loadingDialog.isVisible()) {
			loadingDialog.dismiss();
		}

		super.onPause();
	}

	protected void showLoading() {
		if (!loadingDialog.isVisible()) {
			loadingDialog.show(getChildFragmentManager(), "");
		}
	}

	protected void hideLoading() {
		// A detached fragment returns early, so getActivity below is not reached while it is null.
		if (getContext() == null) return;

		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			// main Thread
			if (loadingDialog.isVisible()) {
				loadingDialog.dismiss();
			}
		}
		else {
			// non main Thread
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loadingDialog.isVisible()) {
						loadingDialog.dismiss();
					}
				}
			});
		}
	}
}
