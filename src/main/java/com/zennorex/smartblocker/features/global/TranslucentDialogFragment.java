/*
 * Dialog fragment with a titleless window, a transparent background and a full-width,
 * content-height layout. It can show its own LoadingDialog in its child FragmentManager; that
 * dialog is created on the first showLoading call and dismissed by hideLoading from any thread, or
 * in onPause.
 */
package com.zennorex.smartblocker.features.global;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.ViewGroup;
import android.view.Window;

public class TranslucentDialogFragment extends AppCompatDialogFragment {

	/**
	 * Null until showLoading first runs; LoadingDialog extends this class, so each loading dialog
	 * also carries its own slot.
	 */
	private LoadingDialog loadingDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		// request a window without the title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// make the background transparent
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// Set in onStart so the size applies once the dialog window is shown; getDialog is
			// null when the fragment is not shown as a dialog.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onPause() {
		if (loadingDialog != null && loadingDialog.isVisible()) {
			loadingDialog.dismiss();
		}

		super.onPause();
	}

	protected void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog();
		}

		if (!loadingDialog.isVisible()) {
			loadingDialog.show(getChildFragmentManager(), "");
		}
	}

	protected void hideLoading() {
		// A null dialog means nothing was ever shown, so there is nothing to hide.
		if (loadingDialog == null) return;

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

	protected void showProgress(final double progress) {

	}
}
