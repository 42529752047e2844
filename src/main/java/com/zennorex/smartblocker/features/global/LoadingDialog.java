/*
 * Loading overlay: inflates fragment_loading into the translucent dialog and turns off back-press
 * and outside-tap dismissal, so code such as the hosts' hideLoading or onPause removes it.
 */
package com.zennorex.smartblocker.features.global;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennorex.smartblocker.R;

public class LoadingDialog extends TranslucentDialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_loading, null);

		setCancelable(false);

		return rootView;
	}
}
